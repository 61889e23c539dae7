/*
 * Rewrites method bytecode so each PropertyResourceBundle(InputStream) constructor call runs with
 * ResourceBundleContext set from locals 0 and 1, and cleared afterward whether the call returns or
 * throws. visitCode registers a catch-all range from startLabel to endLabel, and visitMethodInsn
 * places those labels around the matched call and emits a clear-and-rethrow handler behind a goto.
 * All other calls pass through unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/*
  Rewrites calls to 'new PropertyResourceBundle()' to something like this:

  com.talnolio.javarebel.ResourceBundleContext.setContext(<local 0>, <local 1>);
  try {
    [super.visitMethodInsn]
  }
  finally {
    com.talnolio.javarebel.ResourceBundleContext.clearContext();
  }

*/
public class ResourceBundleAdapter extends MethodAdapter implements CodeAdvice {

  private BytecodeLabel startLabel, endLabel, skipLabel;
  private final ClassLoaderGateway classLoaderHelper;

  public ResourceBundleAdapter(ClassLoaderGateway classLoaderHelper, CodeEmitter delegate) {
    super(delegate);

    this.classLoaderHelper = classLoaderHelper;
    this.startLabel = new BytecodeLabel();
    this.endLabel = new BytecodeLabel();
    this.skipLabel = new BytecodeLabel();
  }

  public void visitCode() {
    super.visitCode();
    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
  }

  // 183 = invokespecial, 25 = aload, 184 = invokestatic, 167 = goto, 191 = athrow
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (opcode == 183 &&
        "java/util/PropertyResourceBundle".equals(owner) &&
        "<init>".equals(name) && "(Ljava/io/InputStream;)V".equals(desc)) {

      mv.visitLabel(startLabel);

      // setContext's descriptor requires local 0 to hold a ClassLoader and local 1 a String at the
      // matched call.
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(ResourceBundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;)V");

      super.visitMethodInsn(opcode, owner, name, desc);

      mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(ResourceBundleContext.class), "clearContext", "()V");
      // Jumps over the handler on normal completion, so clearContext runs only once.
      mv.visitJumpInsn(Opcodes.GOTO, skipLabel);

      mv.visitLabel(endLabel);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(ResourceBundleContext.class), "clearContext", "()V");
      mv.visitInsn(Opcodes.ATHROW);

      mv.visitLabel(skipLabel);
      return;
    }

    super.visitMethodInsn(opcode, owner, name, desc);
  }
}
