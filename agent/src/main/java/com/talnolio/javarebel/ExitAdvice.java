package com.talnolio.javarebel;

/**
 * Places the bookkeep label after the method's own code and dispatches from there to the newest
 * version through the accessor that the entry advice left on the stack.
 */
class ExitAdvice {

  final ProxyClassVisitor owner;
  final int access;
  final String name;
  final String desc;
  final BytecodeLabel bookkeep;
  final String signature;
  final String[] exceptions;

  ExitAdvice(ProxyClassVisitor owner, int access, String name, String desc, BytecodeLabel bookkeep, String signature, String[] exceptions) {
    this.owner = owner;
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.bookkeep = bookkeep;
    this.signature = signature;
    this.exceptions = exceptions;
  }

  void onExit(VisitorDelegate mv) {
    mv.visitLabel(bookkeep);
    // The entry advice jumps here only with an accessor, so no null check is needed.
    owner.emitDispatch(new MethodBuilder(mv, access, desc), access, name, desc, signature, exceptions, false);
  }
}
