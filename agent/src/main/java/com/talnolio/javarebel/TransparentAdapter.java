package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Integration;

/**
 * Makes the reflective Constructor calls of a class check the accessibility of reloaded
 * constructors (ReflectionMethodAdapter).
 */
class TransparentAdapter implements Decorator {

  private final Integration integration;

  TransparentAdapter(Integration integration) {
    this.integration = integration;
  }

  public ClassSink wrap(ClassSink sink) {
    return new ClassAdapter(sink) {
      public VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        VisitorDelegate mv = super.visitMethod(access, name, desc, signature, exceptions);
        return mv == null ? null : new ReflectionMethodAdapter(mv, name, desc);
      }
    };
  }
}
