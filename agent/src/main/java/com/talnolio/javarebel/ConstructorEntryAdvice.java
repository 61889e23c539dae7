package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/**
 * Starts a wrapped constructor with the reload check. A constructor must run its own code to
 * initialize the instance, so the check never jumps away.
 */
class ConstructorEntryAdvice extends EntryAdvice {

  ConstructorEntryAdvice(ProxyClassVisitor owner, BytecodeLabel bookkeep) {
    super(owner, 0, bookkeep);
  }

  void onEntry(VisitorDelegate mv) {
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner.className, "__jr_check__", "()L" + MethodNameUtil.accessorName(owner.className) + ";");
    mv.visitInsn(Opcodes.POP);
  }
}
