/*
 * Identifies a method by name and parameter types alone, ignoring return type and declaring class,
 * for use as a map key.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A method by name and parameter types, the way Class.getMethod finds it.
 */
public class MethodKey {

  private final String name;
  private final Class[] paramTypes;

  public MethodKey(Method m) {
    this(m.getName(), m.getParameterTypes());
  }

  public MethodKey(String name, Class[] paramTypes) {
    this.name = name;
    // Null becomes an empty array, so a key for a no-argument lookup matches one built from a
    // parameterless method.
    this.paramTypes = paramTypes == null ? new Class[0] : paramTypes;
  }

  public boolean equals(Object o) {
    if (!(o instanceof MethodKey)) return false;
    MethodKey k = (MethodKey) o;
    return name.equals(k.name) && Arrays.equals(paramTypes, k.paramTypes);
  }

  public int hashCode() {
    return name.hashCode() * 31 + Arrays.hashCode(paramTypes);
  }
}
