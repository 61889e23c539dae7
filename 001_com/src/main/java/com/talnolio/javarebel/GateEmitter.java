package com.talnolio.javarebel;

/**
 * Writes instructions to a code emitter in short form.
 */
public class GateEmitter {

  private final CodeEmitter target;

  public GateEmitter(CodeEmitter target) {
    this.target = target;
  }

  public void emitOp(int opcode) {
    target.visitInsn(opcode);
  }

  public void emitVar(int opcode, int var) {
    target.visitVarInsn(opcode, var);
  }

  public void emitInvoke(int opcode, String owner, String name, String desc) {
    target.visitMethodInsn(opcode, owner, name, desc);
  }

  public void emitJump(int opcode, BytecodeLabel label) {
    target.visitJumpInsn(opcode, label);
  }

  public void placeLabel(BytecodeLabel label) {
    target.visitLabel(label);
  }

  public void addTryCatch(BytecodeLabel start, BytecodeLabel end, BytecodeLabel handler, String type) {
    target.visitTryCatchBlock(start, end, handler, type);
  }
}
