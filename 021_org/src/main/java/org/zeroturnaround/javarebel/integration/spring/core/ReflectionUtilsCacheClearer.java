package org.zeroturnaround.javarebel.integration.spring.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ReflectionUtilsCacheClearer implements ClassEventListener {
  /**
   * Keeps the listeners strongly reachable (one for each cache init is called with), because the
   * reloader receives only the WeakUtil wrappers.
   */
  private static final List cels = Collections.synchronizedList(new ArrayList());

  public static void init(Map declaredMethodsCache) {
    ClassEventListener cel = new ReflectionUtilsCacheClearer(declaredMethodsCache);
    cels.add(cel);
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(cel));
  }

  private ReflectionUtilsCacheClearer(Map declaredMethodsCache) {
    ReflectionUtilsCacheClearer.this.declaredMethodsCache = declaredMethodsCache;
    // Evicts this class's own entry from the supplied cache. The class is looked up once by name
    // and kept in the static field.
    ReflectionUtilsCacheClearer.this.declaredMethodsCache.remove(reflectionUtilsCacheClearerClass == null
      ? (reflectionUtilsCacheClearerClass = loadClass("org.zeroturnaround.javarebel.integration.spring.core.ReflectionUtilsCacheClearer"))
      : reflectionUtilsCacheClearerClass);
  }

  private Map declaredMethodsCache;

  public void onClassEvent(int eventType, Class klass) {
    // The event's class is evicted whatever the event type.
    declaredMethodsCache.remove(klass);
  }

  public int priority() {
    return 1009900;
  }

  static Class reflectionUtilsCacheClearerClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
      
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      
    }
  }
}
