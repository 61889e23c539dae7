package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.commons.Method;

/**
 * A method to emit or to call, by name and descriptor.
 */
public class MethodDescriptor2 {

  private final String name;
  private final String descriptor;

  public MethodDescriptor2(String name, String descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  /**
   * Parses a Java declaration such as "void <init>(String)" or "int max(int, int)". Types without
   * a package are taken from java.lang; primitives and arrays ("int[]") are allowed.
   */
  public static MethodDescriptor2 fromDeclaration(String declaration) {
    Method m = Method.getMethod(declaration);
    return new MethodDescriptor2(m.getName(), m.getDescriptor());
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public String toString() {
    return name + descriptor;
  }
}
