package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/**
 * Generates a new method into a class sink: opens the method in the sink and offers short forms
 * for the instructions generated code needs (loading this and the arguments, returning the
 * method's return type, boxing arguments into an Object[]).
 */
public class MethodBuilder extends MethodAdapter {

  private final boolean isStatic;
  private final JavaType[] argumentTypes;
  private final JavaType returnType;

  public MethodBuilder(int access, MethodDescriptor2 method, String signature, String[] exceptions, ClassSink cv) {
    this(cv.visitMethod(access, method.getName(), method.getDescriptor(), signature, exceptions), access, method.getDescriptor());
  }

  /**
   * Adds code to a method that mv is already emitting.
   */
  MethodBuilder(CodeEmitter mv, int access, String desc) {
    super(mv);
    this.isStatic = (access & Constants.ACC_STATIC) != 0;
    this.argumentTypes = JavaType.getArgumentTypes(desc);
    this.returnType = JavaType.getReturnType(desc);
  }

  public void loadThis() {
    if (isStatic) {
      throw new IllegalStateException("no 'this' in a static method");
    }
    mv.visitVarInsn(Opcodes.ALOAD, 0);
  }

  public void loadArg(int arg) {
    mv.visitVarInsn(argumentTypes[arg].getOpcode(21), argSlot(arg)); // ILOAD variant
  }

  /**
   * Loads count arguments starting with argument from.
   */
  public void loadArgRange(int from, int count) {
    for (int i = from; i < from + count; i++) {
      loadArg(i);
    }
  }

  public void loadArgs() {
    loadArgRange(0, argumentTypes.length);
  }

  /**
   * Pushes a new Object[] holding the arguments, primitives boxed.
   */
  public void loadArgArray() {
    pushInt(argumentTypes.length);
    mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    for (int i = 0; i < argumentTypes.length; i++) {
      dup();
      pushInt(i);
      loadArg(i);
      box(argumentTypes[i]);
      mv.visitInsn(Opcodes.AASTORE);
    }
  }

  private void box(JavaType t) {
    int tag = t.getTag();
    if (tag >= 9) { // array or object
      return;
    }
    String[] boxes = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte", "java/lang/Short",
        "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, boxes[tag], "valueOf", "(" + t.getDescriptor() + ")L" + boxes[tag] + ";");
  }

  private int argSlot(int arg) {
    int slot = isStatic ? 0 : 1;
    for (int i = 0; i < arg; i++) {
      slot += argumentTypes[i].getSize();
    }
    return slot;
  }

  /**
   * Returns the value on the stack with the return instruction of the method's return type.
   */
  public void returnValue() {
    mv.visitInsn(returnType.getOpcode(172)); // IRETURN variant, RETURN for void
  }

  public void pushInt(int value) {
    if (value >= -1 && value <= 5) {
      mv.visitInsn(Opcodes.ICONST_0 + value); // ICONST_M1..ICONST_5
    } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.BIPUSH, value);
    } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.SIPUSH, value);
    } else {
      mv.visitLdcInsn(new Integer(value));
    }
  }

  public void dup() {
    mv.visitInsn(Opcodes.DUP);
  }

  public void pop() {
    mv.visitInsn(Opcodes.POP);
  }

  public void throwException() {
    mv.visitInsn(Opcodes.ATHROW);
  }

  public void newInstance(JavaType type) {
    mv.visitTypeInsn(Opcodes.NEW, type.getInternalName());
  }

  public void invokeStatic(JavaType owner, MethodDescriptor2 method) {
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner.getInternalName(), method.getName(), method.getDescriptor());
  }

  public void invokeConstructor(JavaType owner, MethodDescriptor2 method) {
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner.getInternalName(), method.getName(), method.getDescriptor());
  }

  public void placeLabel(BytecodeLabel label) {
    mv.visitLabel(label);
  }

  /**
   * Closes the method; the writer computes stack size and locals.
   */
  public void endMethod() {
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
}
