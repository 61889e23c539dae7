/*
 * Forwards every visit call for a method's code to the next emitter, mv, with its arguments
 * unchanged. A subclass overrides only the calls it rewrites and passes the others through super.
 * The emitter field is built on that same mv in the constructor, so code written through either
 * one goes to the same next emitter.
 */
package com.talnolio.javarebel;

/**
 * A method adapter that passes every call on to the next emitter, mv; subclasses override the
 * calls they change. emitter writes to the same next emitter in short form.
 */
public class MethodAdapter implements VisitorDelegate {

  /**
   * Each visit call here goes to this emitter as given. A subclass that alters an argument, such
   * as shifting a local slot by one, changes it before it calls super.
   */
  protected final CodeEmitter mv;

  protected final GateEmitter emitter;

  /**
   * emitter is built from mv, so mv is assigned first; each forwarding method dereferences mv.
   */
  public MethodAdapter(CodeEmitter mv) {
    this.mv = mv;
    this.emitter = new GateEmitter(mv);
  }

  public AnnotationSink visitAnnotationDefault() {
    return mv.visitAnnotationDefault();
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return mv.visitAnnotation(desc, visible);
  }

  /**
   * Whatever mv returns, null included, is handed back unchanged; the parameter index is not
   * adjusted here.
   */
  public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return mv.visitParameterAnnotation(parameter, desc, visible);
  }

  public void visitAttribute(Attribute attr) {
    mv.visitAttribute(attr);
  }

  public void visitCode() {
    mv.visitCode();
  }

  public void visitInsn(int opcode) {
    mv.visitInsn(opcode);
  }

  public void visitIntInsn(int opcode, int operand) {
    mv.visitIntInsn(opcode, operand);
  }

  public void visitVarInsn(int opcode, int var) {
    mv.visitVarInsn(opcode, var);
  }

  public void visitTypeInsn(int opcode, String type) {
    mv.visitTypeInsn(opcode, type);
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    mv.visitFieldInsn(opcode, owner, name, desc);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    mv.visitMethodInsn(opcode, owner, name, desc);
  }

  public void visitInvokeDynamicInsn(String name, String desc, Object bsm, Object[] bsmArgs) {
    mv.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  public void visitJumpInsn(int opcode, BytecodeLabel label) {
    mv.visitJumpInsn(opcode, label);
  }

  public void visitLabel(BytecodeLabel label) {
    mv.visitLabel(label);
  }

  public void visitLdcInsn(Object cst) {
    mv.visitLdcInsn(cst);
  }

  public void visitIincInsn(int var, int increment) {
    mv.visitIincInsn(var, increment);
  }

  public void visitTableSwitchInsn(int min, int max, BytecodeLabel dflt, BytecodeLabel[] labels) {
    mv.visitTableSwitchInsn(min, max, dflt, labels);
  }

  public void visitLookupSwitchInsn(BytecodeLabel dflt, int[] keys, BytecodeLabel[] labels) {
    mv.visitLookupSwitchInsn(dflt, keys, labels);
  }

  public void visitMultiANewArrayInsn(String desc, int dims) {
    mv.visitMultiANewArrayInsn(desc, dims);
  }

  public void visitTryCatchBlock(BytecodeLabel start, BytecodeLabel end, BytecodeLabel handler, String type) {
    mv.visitTryCatchBlock(start, end, handler, type);
  }

  public void visitLocalVariable(String name, String desc, String signature, BytecodeLabel start, BytecodeLabel end, int index) {
    mv.visitLocalVariable(name, desc, signature, start, end, index);
  }

  public void visitLineNumber(int line, BytecodeLabel start) {
    mv.visitLineNumber(line, start);
  }

  /**
   * Sizes pass through unchanged; MethodBuilder passes 0, 0 here and leaves the sizes to the
   * writer.
   */
  public void visitMaxs(int maxStack, int maxLocals) {
    mv.visitMaxs(maxStack, maxLocals);
  }

  public void visitEnd() {
    mv.visitEnd();
  }
}
