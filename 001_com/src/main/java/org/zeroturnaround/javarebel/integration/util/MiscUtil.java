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
   * A class with a null loader yields a name followed by "@" only.
   */
  public static String identityToString(Class c) {
    if (c == null)
      return "";
    else
      return c.getName() + "@" + identityToString(c.getClassLoader());
  }

  /**
   * Equal when both are null or a.equals(b).
   */
  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Arrays are shown element by element, like collections: "[a, b]". null gives "null".
   */
  public static String toString(Object o) {
    if (o instanceof Object[])
      return java.util.Arrays.asList((Object[]) o).toString();
    return String.valueOf(o);
  }

}
