package com.talnolio.javarebel;

/**
 * The class loader and resource name of the PropertyResourceBundle being constructed on this
 * thread (set around the constructor call by ResourceBundleAdapter, read by ResourceBundleReloader.attach).
 */
public class ResourceBundleContext {

  private static final ThreadLocal context = new ThreadLocal();

  public static void setContext(ClassLoader loader, String name) {
    context.set(new Object[] { loader, name });
  }

  public static void clearContext() {
    context.set(null);
  }

  static ClassLoader getLoader() {
    Object[] c = (Object[]) context.get();
    return c == null ? null : (ClassLoader) c[0];
  }

  static String getName() {
    Object[] c = (Object[]) context.get();
    return c == null ? null : (String) c[1];
  }
}
