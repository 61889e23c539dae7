package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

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
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
  }

  /**
   * Brings the class of the given internal name up to date (ClassRegistry2.prepareClass).
   */
  public static void emitClassCheck(VisitorDelegate mv, String className) {
    emitLoadClass(mv, className.replace('/', '.'));
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/javarebel/ClassRegistry2", "prepareClass", "(Ljava/lang/Class;)V");
  }

  /**
   * Pushes the runtime of the registry, found by its locator name.
   */
  public static void emitGetAccessorFactory(CodeEmitter mv, ClassRegistry registry) {
    mv.visitLdcInsn(registry.getName2());
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/javarebel/ClassRegistry2", "getRuntime", "(Ljava/lang/String;)Lcom/talnolio/javarebel/RebelRuntime;");
  }

  /**
   * Turns the Object on the stack (a selector's result) into the return type of the method
   * descriptor: popped for void, unboxed for a primitive, cast for a reference other than Object.
   */
  public static void emitCastReturn(CodeEmitter mv, ClassRegistry registry, String desc) {
    String ret = desc.substring(desc.indexOf(')') + 1);
    char c = ret.charAt(0);
    if (c == 'V') {
      mv.visitInsn(Opcodes.POP);
      return;
    }
    int i = "ZBCSIJFD".indexOf(c);
    if (i >= 0) {
      String box = BOXES[i];
      mv.visitTypeInsn(Opcodes.CHECKCAST, box);
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, box, UNBOX[i] + "Value", "()" + c);
    } else if (c == '[') {
      mv.visitTypeInsn(Opcodes.CHECKCAST, ret);
    } else if (!ret.equals("Ljava/lang/Object;")) {
      mv.visitTypeInsn(Opcodes.CHECKCAST, ret.substring(1, ret.length() - 1));
    }
  }

  private static final String[] BOXES = { "java/lang/Boolean", "java/lang/Byte", "java/lang/Character",
      "java/lang/Short", "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double" };

  private static final String[] UNBOX = { "boolean", "byte", "char", "short", "int", "long", "float", "double" };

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
