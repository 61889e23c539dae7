package com.talnolio.javarebel;

/**
 * The code emitter that a {@link ClassSink} hands out for one method; adapters that wrap it are
 * handed on in its place. Generated code uses the short forms below.
 */
public interface VisitorDelegate extends CodeEmitter {

  default void visitJump(int opcode, BytecodeLabel label) {
    visitJumpInsn(opcode, label);
  }

  default void visitLdc(Object cst) {
    visitLdcInsn(cst);
  }
}
