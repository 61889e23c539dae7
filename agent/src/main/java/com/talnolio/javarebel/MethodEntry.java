package com.talnolio.javarebel;

/**
 * A method of a class's newest version, and the version that declared it last: the higher
 * priority is the newer one.
 */
class MethodEntry {

  private final MethodDescriptor descriptor;
  private final int priority;

  MethodEntry(MethodDescriptor descriptor, int priority) {
    this.descriptor = descriptor;
    this.priority = priority;
  }

  int getPriority() {
    return priority;
  }

  MethodDescriptor toDescriptor() {
    return descriptor;
  }
}
