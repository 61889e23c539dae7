package com.talnolio.javarebel;

import java.lang.reflect.Method;

/**
 * A reflected method as a map key by name and descriptor, so the same method of two versions of
 * a class (two Method objects of different classes) gives equal keys.
 */
class MethodSignature {

  private final String name;
  private final String descriptor;

  MethodSignature(Method m) {
    this.name = m.getName();
    this.descriptor = JavaType.describe(m);
  }

  public boolean equals(Object o) {
    return o instanceof MethodSignature && name.equals(((MethodSignature) o).name)
        && descriptor.equals(((MethodSignature) o).descriptor);
  }

  public int hashCode() {
    return name.hashCode() * 31 + descriptor.hashCode();
  }

  public String toString() {
    return name + descriptor;
  }
}
