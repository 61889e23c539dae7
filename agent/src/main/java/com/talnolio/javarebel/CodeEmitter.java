package com.talnolio.javarebel;

/**
 * Receives a method's code as a sequence of visit calls: the annotations and attributes first,
 * then visitCode, the instructions, try/catch blocks, line numbers and local variables, then
 * visitMaxs and visitEnd. Constants and bootstrap arguments that are no plain values (class
 * literals, method handles) are passed on unchanged.
 */
public interface CodeEmitter {

  AnnotationSink visitAnnotationDefault();

  AnnotationSink visitAnnotation(String desc, boolean visible);

  AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible);

  void visitAttribute(Attribute attr);

  void visitCode();

  void visitInsn(int opcode);

  void visitIntInsn(int opcode, int operand);

  void visitVarInsn(int opcode, int var);

  void visitTypeInsn(int opcode, String type);

  void visitFieldInsn(int opcode, String owner, String name, String desc);

  void visitMethodInsn(int opcode, String owner, String name, String desc);

  void visitInvokeDynamicInsn(String name, String desc, Object bsm, Object[] bsmArgs);

  void visitJumpInsn(int opcode, BytecodeLabel label);

  void visitLabel(BytecodeLabel label);

  void visitLdcInsn(Object cst);

  void visitIincInsn(int var, int increment);

  void visitTableSwitchInsn(int min, int max, BytecodeLabel dflt, BytecodeLabel[] labels);

  void visitLookupSwitchInsn(BytecodeLabel dflt, int[] keys, BytecodeLabel[] labels);

  void visitMultiANewArrayInsn(String desc, int dims);

  void visitTryCatchBlock(BytecodeLabel start, BytecodeLabel end, BytecodeLabel handler, String type);

  void visitLocalVariable(String name, String desc, String signature, BytecodeLabel start, BytecodeLabel end, int index);

  void visitLineNumber(int line, BytecodeLabel start);

  void visitMaxs(int maxStack, int maxLocals);

  void visitEnd();
}
