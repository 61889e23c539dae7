package com.talnolio.javarebel;

/**
 * Ends a wrapped constructor: nothing is dispatched, since ConstructorEntryAdvice never jumps to
 * the bookkeep label.
 */
class ConstructorExitAdvice extends ExitAdvice {

  ConstructorExitAdvice(ProxyClassVisitor owner, int access, String name, String desc, BytecodeLabel bookkeep) {
    super(owner, access, name, desc, bookkeep, null, null);
  }

  void onExit(VisitorDelegate mv) {
  }
}
