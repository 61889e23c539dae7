/*
 * Forwards each method-visiting call, unchanged and at once, to one CodeEmitter, so a subclass
 * overrides only the calls it rewrites and inherits plain delegation for the rest. The three
 * protected fields all refer to that same emitter, set once in the constructor. Annotation calls
 * return the emitter's own sink, so annotations reach it without passing back through this
 * adapter.
 */
package com.talnolio.javarebel;

/**
 * A method adapter that passes every call on to the next emitter; subclasses override the calls
 * they change. The next emitter is reachable as emitter, mv or delegate, the names its
 * subclasses use.
 */
public class MethodVisitorBase implements VisitorDelegate {

  /**
   * Same object as mv and delegate; the fields are final, so a subclass cannot point one of them
   * elsewhere.
   */
  protected final CodeEmitter emitter;

  protected final CodeEmitter mv;

  protected final CodeEmitter delegate;

  public MethodVisitorBase(CodeEmitter emitter) {
    this.emitter = emitter;
    this.mv = emitter;
    this.delegate = emitter;
  }

  public AnnotationSink visitAnnotationDefault() {
    return emitter.visitAnnotationDefault();
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return emitter.visitAnnotation(desc, visible);
  }

  public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return emitter.visitParameterAnnotation(parameter, desc, visible);
  }

  public void visitAttribute(Attribute attr) {
    emitter.visitAttribute(attr);
  }

  public void visitCode() {
    emitter.visitCode();
  }

  public void visitInsn(int opcode) {
    emitter.visitInsn(opcode);
  }

  public void visitIntInsn(int opcode, int operand) {
    emitter.visitIntInsn(opcode, operand);
  }

  public void visitVarInsn(int opcode, int var) {
    emitter.visitVarInsn(opcode, var);
  }

  public void visitTypeInsn(int opcode, String type) {
    emitter.visitTypeInsn(opcode, type);
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    emitter.visitFieldInsn(opcode, owner, name, desc);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    emitter.visitMethodInsn(opcode, owner, name, desc);
  }

  /**
   * The bootstrap method and its arguments are typed Object here and forwarded without inspection.
   */
  public void visitInvokeDynamicInsn(String name, String desc, Object bsm, Object[] bsmArgs) {
    emitter.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  /**
   * The label object is handed on as it is, not copied, so the next emitter sees the same instance
   * that visitLabel later places.
   */
  public void visitJumpInsn(int opcode, BytecodeLabel label) {
    emitter.visitJumpInsn(opcode, label);
  }

  public void visitLabel(BytecodeLabel label) {
    emitter.visitLabel(label);
  }

  public void visitLdcInsn(Object cst) {
    emitter.visitLdcInsn(cst);
  }

  public void visitIincInsn(int var, int increment) {
    emitter.visitIincInsn(var, increment);
  }

  public void visitTableSwitchInsn(int min, int max, BytecodeLabel dflt, BytecodeLabel[] labels) {
    emitter.visitTableSwitchInsn(min, max, dflt, labels);
  }

  public void visitLookupSwitchInsn(BytecodeLabel dflt, int[] keys, BytecodeLabel[] labels) {
    emitter.visitLookupSwitchInsn(dflt, keys, labels);
  }

  public void visitMultiANewArrayInsn(String desc, int dims) {
    emitter.visitMultiANewArrayInsn(desc, dims);
  }

  public void visitTryCatchBlock(BytecodeLabel start, BytecodeLabel end, BytecodeLabel handler, String type) {
    emitter.visitTryCatchBlock(start, end, handler, type);
  }

  public void visitLocalVariable(String name, String desc, String signature, BytecodeLabel start, BytecodeLabel end, int index) {
    emitter.visitLocalVariable(name, desc, signature, start, end, index);
  }

  public void visitLineNumber(int line, BytecodeLabel start) {
    emitter.visitLineNumber(line, start);
  }

  /**
   * Stack and local sizes are forwarded exactly as the caller computed them; nothing here adjusts
   * them for instructions a subclass inserts.
   */
  public void visitMaxs(int maxStack, int maxLocals) {
    emitter.visitMaxs(maxStack, maxLocals);
  }

  /**
   * Forwarded like every other call; nothing here tracks whether the method has ended.
   */
  public void visitEnd() {
    emitter.visitEnd();
  }
}
