package com.talnolio.javarebel;

/**
 * Starts each constructor with the reload check, so that creating an instance of a changed class
 * brings in its new version. The constructor's own code always runs.
 */
class ConstructorAdvice extends EntryAdvice {

  ConstructorAdvice(ProxyClassVisitor owner) {
    super(owner, 0, null);
  }

  void onEntry(VisitorDelegate mv) {
    mv.visitMethodInsn(184, owner.className, "__jr_check__", "()L" + MethodNameUtil.accessorName(owner.className) + ";"); // INVOKESTATIC
    mv.visitInsn(87); // POP
  }
}
