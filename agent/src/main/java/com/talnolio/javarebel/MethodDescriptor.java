package com.talnolio.javarebel;

/**
 * A method or constructor by access flags, name, descriptor and declared exceptions. Equal when
 * name and descriptor are, so a declared method finds the inherited one it overrides.
 */
public class MethodDescriptor implements MemberInfo {

  private final int access;
  private final String name;
  private final String descriptor;
  private final String[] exceptions;

  public MethodDescriptor(int access, String name, String descriptor, String[] exceptions) {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.exceptions = exceptions;
  }

  /**
   * A key for lookups by name and descriptor.
   */
  public MethodDescriptor(String name, String descriptor) {
    this(0, name, descriptor, null);
  }

  public int getAccess() {
    return access;
  }

  public int getModifiers() {
    return access;
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  /**
   * Internal names of the declared exceptions, or null.
   */
  public String[] getExceptions() {
    return exceptions;
  }

  public boolean equals(Object o) {
    return o instanceof MethodDescriptor && name.equals(((MethodDescriptor) o).name)
        && descriptor.equals(((MethodDescriptor) o).descriptor);
  }

  public int hashCode() {
    return name.hashCode() * 31 + descriptor.hashCode();
  }

  /**
   * As in "0x0001 run()V".
   */
  public String toString() {
    return "0x" + Integer.toHexString(0x10000 | access).substring(1) + " " + name + descriptor;
  }
}
