package com.talnolio.javarebel;

import java.lang.reflect.Method;

/**
 * Access helpers for the reflective method calls.
 */
public class AccessUtil {

  /**
   * Same runtime package: same loader and same package name.
   */
  public static boolean isSamePackage(Class a, Class b) {
    return a.getClassLoader() == b.getClassLoader() && packageName(a).equals(packageName(b));
  }

  private static String packageName(Class c) {
    String n = c.getName();
    int i = n.lastIndexOf('.');
    return i < 0 ? "" : n.substring(0, i);
  }

  /**
   * The method declared in <code>inClass</code> itself with that name, parameter types and return
   * type, made accessible; a null return type matches any.
   */
  public static Method findMethod(Class inClass, String name, Class[] params, Class returnType) throws NoSuchMethodException {
    Method m = inClass.getDeclaredMethod(name, params);
    if (returnType != null && m.getReturnType() != returnType) {
      throw new NoSuchMethodException(inClass.getName() + "." + name + " returning " + returnType.getName());
    }
    m.setAccessible(true);
    return m;
  }
}
