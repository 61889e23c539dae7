package com.talnolio.javarebel;

/**
 * Starts a wrapped constructor with the reload check. A constructor must run its own code to
 * initialize the instance, so the check never jumps away.
 */
class ConstructorEntryAdvice extends EntryAdvice {

  ConstructorEntryAdvice(ProxyClassVisitor owner, BytecodeLabel bookkeep) {
    super(owner, 0, bookkeep);
  }

  void onEntry(VisitorDelegate mv) {
    mv.visitMethodInsn(184, owner.className, "__jr_check__", "()L" + MethodNameUtil.accessorName(owner.className) + ";"); // INVOKESTATIC
    mv.visitInsn(87); // POP
  }
}
