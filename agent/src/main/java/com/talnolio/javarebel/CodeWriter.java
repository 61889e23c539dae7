/*
 * Forwards each visit call of a method's code to a bundled ASM MethodVisitor. Labels are
 * translated on the way through a lazily filled map, so every mention of one BytecodeLabel, in a
 * jump, switch, try/catch block or debug entry, reaches the same ASM label. Attributes are
 * unwrapped from their content, annotation sinks come back wrapped by
 * AccessFlags.annotationWriter, and method calls get their interface flag from the opcode or the
 * set of interface owners.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.org.objectweb.asm.Handle;
import org.zeroturnaround.bundled.org.objectweb.asm.MethodVisitor;

/**
 * The last emitter of a chain: writes a method's code into the class file through the bundled
 * ASM method writer. Each label becomes one ASM label; a placed label is marked RESOLVED.
 */
class CodeWriter implements VisitorDelegate {

  /**
   * The ASM visitor that receives every call; all output goes through it.
   */
  private final MethodVisitor mv;

  /**
   * Internal names of the interfaces among the owners of invoked methods, so that static and
   * special calls to interface methods keep their interface flag.
   */
  private final Set interfaceOwners;

  /**
   * Holds one ASM label per BytecodeLabel, created on first sight in any call and never removed.
   */
  private final Map labels = new HashMap();

  CodeWriter(MethodVisitor mv, Set interfaceOwners) {
    this.mv = mv;
    this.interfaceOwners = interfaceOwners;
  }

  /**
   * Returns the same ASM label for every call with the same key and creates it on first use. For
   * example, visitJumpInsn(GOTO, L) followed later by visitLabel(L) both resolve to one ASM label,
   * so the forward jump lands where L is placed.
   */
  org.zeroturnaround.bundled.org.objectweb.asm.Label asmLabel(BytecodeLabel label) {
    org.zeroturnaround.bundled.org.objectweb.asm.Label l = (org.zeroturnaround.bundled.org.objectweb.asm.Label) labels.get(label);
    if (l == null) {
      l = new org.zeroturnaround.bundled.org.objectweb.asm.Label();
      labels.put(label, l);
    }
    return l;
  }

  /**
   * Converts the array element by element in order, so the i-th switch target stays paired with
   * the i-th key (or with min + i in a table switch).
   */
  private org.zeroturnaround.bundled.org.objectweb.asm.Label[] asmLabels(BytecodeLabel[] l) {
    org.zeroturnaround.bundled.org.objectweb.asm.Label[] result = new org.zeroturnaround.bundled.org.objectweb.asm.Label[l.length];
    for (int i = 0; i < l.length; i++) {
      result[i] = asmLabel(l[i]);
    }
    return result;
  }

  public AnnotationSink visitAnnotationDefault() {
    return AccessFlags.annotationWriter(mv.visitAnnotationDefault());
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return AccessFlags.annotationWriter(mv.visitAnnotation(desc, visible));
  }

  public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return AccessFlags.annotationWriter(mv.visitParameterAnnotation(parameter, desc, visible));
  }

  public void visitAttribute(Attribute attr) {
    // The attribute's content must be an ASM Attribute; anything else fails with a
    // ClassCastException.
    mv.visitAttribute((org.zeroturnaround.bundled.org.objectweb.asm.Attribute) attr.content);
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

  /**
   * The interface flag is true for an INVOKEINTERFACE and for any other invoke whose owner is in
   * interfaceOwners. For example, an INVOKESTATIC on an owner in that set is written with the flag
   * set, while an owner outside the set gets false.
   */
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // 185 = INVOKEINTERFACE
    mv.visitMethodInsn(opcode, owner, name, desc, opcode == 185 || interfaceOwners.contains(owner));
  }

  public void visitInvokeDynamicInsn(String name, String desc, Object bsm, Object[] bsmArgs) {
    // The bootstrap method must arrive as an ASM Handle; its arguments are passed on as they are.
    mv.visitInvokeDynamicInsn(name, desc, (Handle) bsm, bsmArgs);
  }

  public void visitJumpInsn(int opcode, BytecodeLabel label) {
    mv.visitJumpInsn(opcode, asmLabel(label));
  }

  public void visitLabel(BytecodeLabel label) {
    // The label is marked RESOLVED before forwarding, so the flag records that its position has
    // been emitted, whether or not a jump referred to it earlier.
    label.flags |= BytecodeLabel.RESOLVED;
    mv.visitLabel(asmLabel(label));
  }

  public void visitLdcInsn(Object cst) {
    mv.visitLdcInsn(cst);
  }

  public void visitIincInsn(int var, int increment) {
    mv.visitIincInsn(var, increment);
  }

  public void visitTableSwitchInsn(int min, int max, BytecodeLabel dflt, BytecodeLabel[] labels) {
    mv.visitTableSwitchInsn(min, max, asmLabel(dflt), asmLabels(labels));
  }

  public void visitLookupSwitchInsn(BytecodeLabel dflt, int[] keys, BytecodeLabel[] labels) {
    mv.visitLookupSwitchInsn(asmLabel(dflt), keys, asmLabels(labels));
  }

  public void visitMultiANewArrayInsn(String desc, int dims) {
    mv.visitMultiANewArrayInsn(desc, dims);
  }

  public void visitTryCatchBlock(BytecodeLabel start, BytecodeLabel end, BytecodeLabel handler, String type) {
    mv.visitTryCatchBlock(asmLabel(start), asmLabel(end), asmLabel(handler), type);
  }

  public void visitLocalVariable(String name, String desc, String signature, BytecodeLabel start, BytecodeLabel end, int index) {
    mv.visitLocalVariable(name, desc, signature, asmLabel(start), asmLabel(end), index);
  }

  public void visitLineNumber(int line, BytecodeLabel start) {
    mv.visitLineNumber(line, asmLabel(start));
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // The writer computes stack size, locals and frames itself.
    mv.visitMaxs(maxStack, maxLocals);
  }

  public void visitEnd() {
    mv.visitEnd();
  }
}
