package com.talnolio.javarebel;

/**
 * Writes instructions to a code emitter in short form, and gives the access flags that
 * instrumented members are written with.
 */
public class GateEmitter {

  /**
   * Public instead of private, protected or package access: the code of a reloaded version lives
   * in other classes and must reach the member.
   */
  public static int publicAccess(int access) {
    return (access & ~(Constants.ACC_PRIVATE | Constants.ACC_PROTECTED)) | Constants.ACC_PUBLIC;
  }

  public static int removeFinal(int access) {
    return access & ~Constants.ACC_FINAL;
  }

  /**
   * Public and non-final, so that a new version may call and override the method.
   */
  public static int relaxAccess(int access) {
    return removeFinal(publicAccess(access));
  }

  /**
   * Like relaxAccess. A generated proxy has a body of its own, so it is neither abstract nor
   * native, and it is synthetic.
   */
  public static int proxyAccess(int access, boolean generated) {
    int result = relaxAccess(access);
    if (generated) {
      result = (result & ~(Constants.ACC_ABSTRACT | Constants.ACC_NATIVE)) | 0x1000;
    }
    return result;
  }

  /**
   * Pushes the class of the given dotted name, loaded through the loader of the class that runs
   * the code.
   */
  public static void emitLoadClass(CodeEmitter mv, String className) {
    mv.visitLdcInsn(className);
    mv.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;"); // INVOKESTATIC
  }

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
