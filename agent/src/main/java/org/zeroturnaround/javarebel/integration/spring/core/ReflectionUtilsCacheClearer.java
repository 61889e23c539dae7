/*
 * Evicts reloaded classes from a Map that caches declared methods per Class, so later lookups
 * rebuild their entries. init builds the listener and registers only a weak wrapper with the
 * reloader. It then returns the strong instance for the caller to keep alive.
 */
package org.zeroturnaround.javarebel.integration.spring.core;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ReflectionUtilsCacheClearer implements ClassEventListener {
  /**
   * Returns the listener for the caller to keep strongly reachable (ReflectionUtilsCBP keeps one
   * for each cache in a static field of ReflectionUtils), because the reloader receives only the
   * WeakUtil wrapper.
   */
  public static Object init(Map declaredMethodsCache) {
    ClassEventListener cel = new ReflectionUtilsCacheClearer(declaredMethodsCache);
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(cel));
    return cel;
  }

  private ReflectionUtilsCacheClearer(Map declaredMethodsCache) {
    ReflectionUtilsCacheClearer.this.declaredMethodsCache = declaredMethodsCache;
    // Construction also drops this listener class's own entry. The Class object is loaded on first
    // use and kept in the static field.
    ReflectionUtilsCacheClearer.this.declaredMethodsCache.remove(reflectionUtilsCacheClearerClass == null
      ? (reflectionUtilsCacheClearerClass = loadClass("org.zeroturnaround.javarebel.integration.spring.core.ReflectionUtilsCacheClearer"))
      : reflectionUtilsCacheClearerClass);
  }

  private Map declaredMethodsCache;

  public void onClassEvent(int eventType, Class klass) {
    // Removal is keyed only by the Class, whatever eventType is.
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
      // A missing class surfaces as NoClassDefFoundError, with the original exception as cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      
    }
  }
}
