package org.zeroturnaround.javarebel.integration.util;

public abstract class MiscUtil {

  /**
   * Uses the identity hash, ignoring any overridden toString. null gives "".
   */
  public static String identityToString(Object o) {
    if (o == null)
      return "";
    else
      return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /**
   * The JVM's system class loader (the one that holds the application class path and the agent).
   */
  public static ClassLoader getSystemClassLoader() {
    return ClassLoader.getSystemClassLoader();
  }

  /**
   * A class with a null loader yields a name followed by "@" only.
   */
  public static String identityToString(Class c) {
    if (c == null)
      return "";
    else
      return c.getName() + "@" + identityToString(c.getClassLoader());
  }

}
