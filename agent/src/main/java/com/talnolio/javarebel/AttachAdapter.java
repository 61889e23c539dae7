package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

class AttachAdapter extends MethodVisitorBase implements MethodVisitorHook {

  public AttachAdapter(VisitorDelegate v) {
    super(v);
  }

  public void visitInsn(int inst) {
    // before each RETURN: load local 0 and pass it to the static attach hook
    if (inst == 177) {
      // Local 0 is passed where a PropertyResourceBundle is expected, so the patched method must
      // have one there.
      delegate.visitVarInsn(Opcodes.ALOAD, 0);
      delegate.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(ResourceBundleReloader.class), "attach", "(Ljava/util/PropertyResourceBundle;)V");
    }

    super.visitInsn(inst);
  }
}
