package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A method by name, parameter types and return type, so that a bridge method and the method it
 * bridges stay apart.
 */
public class MethodSignature {

  private final String name;
  private final Class[] paramTypes;
  private final Class returnType;

  public MethodSignature(Method m) {
    this.name = m.getName();
    this.paramTypes = m.getParameterTypes();
    this.returnType = m.getReturnType();
  }

  public boolean equals(Object o) {
    if (!(o instanceof MethodSignature)) return false;
    MethodSignature s = (MethodSignature) o;
    return name.equals(s.name) && returnType == s.returnType && Arrays.equals(paramTypes, s.paramTypes);
  }

  public int hashCode() {
    return (name.hashCode() * 31 + Arrays.hashCode(paramTypes)) * 31 + returnType.hashCode();
  }
}
