package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/**
 * Runs in each constructor once the instance is initialized (AdviceVisitor places it after the call
 * of the super or this constructor): the reload check, so that creating an instance of a changed
 * class brings in its new version, and then, if the newest version has this constructor, its code
 * (field initializers and body, __jr_init__ with the receiver first) in place of the constructor's
 * own rest.
 */
class ConstructorAdvice extends EntryAdvice {

  private final int access;
  private final String desc;

  ConstructorAdvice(ProxyClassVisitor owner, int access, String desc) {
    super(owner, 0, null);
    this.access = access;
    this.desc = desc;
  }

  void onEntry(VisitorDelegate mv) {
    String accessor = MethodNameUtil.accessorName(owner.className);
    MethodDescriptor m = new MethodDescriptor(access, "<init>", desc, null);
    String protoName = WrappedExpression.accessorMethodName(m);
    String protoDesc = WrappedExpression.accessorMethodDesc(owner.className, m);
    Label own = new Label();
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner.className, "__jr_check__", "()L" + accessor + ";");
    mv.visitInsn(Opcodes.DUP);
    mv.visitJump(Opcodes.IFNULL, own);
    mv.visitInsn(Opcodes.DUP);
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, accessor, MethodNameUtil.availabilityName(protoName, protoDesc), "()Z");
    mv.visitJump(Opcodes.IFEQ, own);
    MethodBuilder mw = new MethodBuilder(mv, access, desc);
    mw.loadThis();
    mw.loadArgs();
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, accessor, protoName, protoDesc);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitLabel(own);
    mv.visitInsn(Opcodes.POP);
  }
}
