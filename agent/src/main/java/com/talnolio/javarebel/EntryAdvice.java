package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/**
 * Starts an instrumented method by asking __jr_check__ for the accessor of the class's newest
 * version. Without one (the class was not reloaded) the method's own code runs; with one, control
 * jumps to the bookkeep label, where the exit advice dispatches to the new version with the
 * accessor on the stack.
 */
class EntryAdvice {

  final ProxyClassVisitor owner;
  final BytecodeLabel bookkeep;

  /**
   * access is the method's declared access; the check is the same for every method.
   */
  EntryAdvice(ProxyClassVisitor owner, int access, BytecodeLabel bookkeep) {
    this.owner = owner;
    this.bookkeep = bookkeep;
  }

  void onEntry(VisitorDelegate mv) {
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner.className, "__jr_check__", "()L" + MethodNameUtil.accessorName(owner.className) + ";");
    mv.visitInsn(Opcodes.DUP);
    mv.visitJump(Opcodes.IFNONNULL, bookkeep);
    mv.visitInsn(Opcodes.POP);
  }
}
