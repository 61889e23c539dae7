package com.talnolio.javarebel;

/**
 * A field by access flags, name and descriptor. Equal when name and descriptor are.
 */
public class FieldDescriptor implements FieldInfo {

  private final int access;
  private final String name;
  private final String descriptor;

  public FieldDescriptor(int access, String name, String descriptor) {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
  }

  public int getAccess() {
    return access;
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public boolean equals(Object o) {
    return o instanceof FieldDescriptor && name.equals(((FieldDescriptor) o).name)
        && descriptor.equals(((FieldDescriptor) o).descriptor);
  }

  public int hashCode() {
    return name.hashCode() * 31 + descriptor.hashCode();
  }

  /**
   * As in "0x0002 count I".
   */
  public String toString() {
    return "0x" + Integer.toHexString(0x10000 | access).substring(1) + " " + name + " " + descriptor;
  }
}
