/*
 * Keeps, per bean name, a weakly held entity manager factory that was open when registered, and
 * substitutes it for a factory that has since closed. Openness is checked reflectively through an
 * isOpen method, whose result is cast to Boolean. register and getFactory lock on the class, so
 * resolveFactory reaches the map only through getFactory.
 */
package org.zeroturnaround.javarebel.integration.spring.orm;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class EMFFallbackRegistry {

  private static final Logger log = LoggerFactory.getLogger("Spring-ORM");

  private static final Map<String, WeakReference<Object>> registry = new HashMap<String, WeakReference<Object>>();

  public synchronized static void register(String beanName, Object factory) {
    // Null names and null or closed factories are ignored. A later registration under the same
    // name replaces the earlier one.
    if (beanName != null && factory != null && (Boolean) ReflectionUtil.invokeByArgs(factory, "isOpen")) {
      log.trace("EMFFallbackRegistry registered " + factory + " for " + beanName);
      registry.put(beanName, new WeakReference<Object>(factory));
    }
  }

  public static Object resolveFactory(String beanName, Object current) {
    // A null or still-open current is returned unchanged. A closed one is also returned when the
    // fallback is missing, cleared or closed.
    if (current != null && !(Boolean) ReflectionUtil.invokeByArgs(current, "isOpen")) {
      Object fallback = getFactory(beanName);
      if (fallback != null && (Boolean) ReflectionUtil.invokeByArgs(fallback, "isOpen")) {
        log.trace("EMFFallbackRegistry found " + fallback + " for " + beanName);
        return fallback;
      }
    }
    return current;
  }

  private synchronized static Object getFactory(String beanName) {
    WeakReference<Object> ref = registry.get(beanName);
    // A cleared referent gives null, just like an absent entry.
    return ref != null ? ref.get() : null;
  }
}
