package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloadCheckListener;

/**
 * The RebelRuntime of each registered class loader (see RebelBootstrap), and lookups of classes
 * through them. The map is weak, so a loader's runtime goes with the loader.
 */
public class ClassRegistry2 {

  private static final Map runtimes = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Runtime locator name (RebelRuntime.getName2) to a weak reference to the runtime.
   */
  private static final Map byName = Collections.synchronizedMap(new HashMap());

  static void register(ClassLoader loader, RebelRuntime runtime) {
    runtimes.put(loader, runtime);
    byName.put(runtime.getName2(), new WeakReference(runtime));
  }

  /**
   * The runtime of the given locator name, for the code that instrumented classes run.
   */
  public static RebelRuntime getRuntime(String name) {
    WeakReference ref = (WeakReference) byName.get(name);
    return ref == null ? null : (RebelRuntime) ref.get();
  }

  /**
   * The runtime registered for exactly this loader, or null.
   */
  public static RebelRuntime getRuntime(ClassLoader loader) {
    return loader == null ? null : (RebelRuntime) runtimes.get(loader);
  }

  public static RebelRuntime getRuntime(Class clazz) {
    return getRuntime(clazz.getClassLoader());
  }

  /**
   * The runtime of the class's own loader, or null.
   */
  public static RebelRuntime getRuntimeOf(Class clazz) {
    return getRuntime(clazz.getClassLoader());
  }

  /**
   * The runtime of the class's loader or of the nearest parent that has one: generated classes
   * live in a loader below the one of their class.
   */
  public static RebelRuntime findRuntime(Class clazz) {
    for (ClassLoader l = clazz.getClassLoader(); l != null; l = l.getParent()) {
      RebelRuntime r = getRuntime(l);
      if (r != null) return r;
    }
    return null;
  }

  /**
   * Whether the class is managed by its loader's runtime.
   */
  public static boolean isReloadableClass(Class clazz) {
    RebelRuntime r = getRuntimeOf(clazz);
    return r != null && r.isRebelClass(clazz);
  }

  public static boolean isReloadable(Class clazz) {
    RebelRuntime r = findRuntime(clazz);
    return r != null && r.isRebelClass(clazz);
  }

  public static ClassEntry getClassEntry(Class clazz) {
    RebelRuntime r = getRuntimeOf(clazz);
    return r == null ? null : r.getClassInfo(clazz);
  }

  /**
   * The entry of a class known to be managed.
   */
  public static ClassEntry forClass(Class clazz) {
    ClassEntry e = getClassEntry(clazz);
    if (e == null) throw new IllegalStateException("Class '" + clazz.getName() + "' is not managed.");
    return e;
  }

  /**
   * Reloads the class if its class file changed; true when it was reloaded.
   */
  public static boolean checkAndReloadClass(Class clazz) throws ClassNotFoundException {
    RebelRuntime r = getRuntimeOf(clazz);
    return r != null && r.reloadIfModified(clazz);
  }

  /**
   * Brings a managed class up to date before its methods are looked up.
   */
  public static void prepareClass(Class clazz) {
    if (!isReloadableClass(clazz)) return;
    try {
      checkAndReloadClass(clazz);
    } catch (ClassNotFoundException e) {
      throw ErrorWrapper.wrap(e);
    }
  }

  public static void setReloadCheckListener(Class clazz, ReloadCheckListener listener) {
    RebelRuntime r = getRuntimeOf(clazz);
    if (r != null) r.setReloadCheckListener3(clazz, listener);
  }

  public static boolean isJdkProxy(Class clazz) {
    return Proxy.isProxyClass(clazz);
  }

  public static boolean isJavassistProxy(Class clazz) {
    String n = clazz.getName();
    return n.indexOf("_$$_javassist") >= 0 || n.indexOf("_$$_jvst") >= 0;
  }

  public static boolean isCglibProxy(Class clazz) {
    String n = clazz.getName();
    return n.indexOf("$$EnhancerByCGLIB$$") >= 0 || n.indexOf("$$EnhancerBySpringCGLIB$$") >= 0
        || n.indexOf("$$FastClassByCGLIB$$") >= 0 || n.indexOf("$$FastClassBySpringCGLIB$$") >= 0;
  }

  public static boolean isProxy(Class clazz) {
    return isJdkProxy(clazz) || isJavassistProxy(clazz) || isCglibProxy(clazz);
  }
}
