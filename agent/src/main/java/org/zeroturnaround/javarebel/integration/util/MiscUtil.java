package org.zeroturnaround.javarebel.integration.util;

public abstract class MiscUtil {

  /**
   * Equal when both are null or a.equals(b).
   */
  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * The elements in brackets, separated by ", "; null gives "null".
   */
  public static String toString(java.util.Collection c) {
    return String.valueOf(c);
  }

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
   * The current thread's context class loader.
   */
  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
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

  /**
   * The elements in brackets, separated by ", "; null gives "null".
   */
  public static String toString(Object[] array) {
    return java.util.Arrays.toString(array);
  }

  /**
   * Index of the first occurrence of part in data, or -1.
   */
  public static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = 0; i <= data.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (data[i + j] != part[j])
          continue outer;
      }
      return i;
    }
    return -1;
  }

}
