package com.talnolio.javarebel;

/**
 * A field, constructor or method as it enters the serial version UID: name, modifiers and
 * descriptor. Keys sort by name, then by descriptor.
 */
class MemberKey implements Comparable {

  final String name;

  final int access;

  final String descriptor;

  MemberKey(String name, int access, String descriptor) {
    this.name = name;
    this.access = access;
    this.descriptor = descriptor;
  }

  public int compareTo(Object o) {
    MemberKey other = (MemberKey) o;
    int c = name.compareTo(other.name);
    return c != 0 ? c : descriptor.compareTo(other.descriptor);
  }

  public boolean equals(Object o) {
    return o instanceof MemberKey && compareTo(o) == 0;
  }

  public int hashCode() {
    return name.hashCode() * 31 + descriptor.hashCode();
  }
}
