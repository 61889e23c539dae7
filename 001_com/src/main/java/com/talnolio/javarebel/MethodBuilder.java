package com.talnolio.javarebel;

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
    mv.visitVarInsn(25, 0); // ALOAD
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
    mv.visitTypeInsn(189, "java/lang/Object"); // ANEWARRAY
    for (int i = 0; i < argumentTypes.length; i++) {
      dup();
      pushInt(i);
      loadArg(i);
      box(argumentTypes[i]);
      mv.visitInsn(83); // AASTORE
    }
  }

  private void box(JavaType t) {
    int tag = t.getTag();
    if (tag >= 9) { // array or object
      return;
    }
    String[] boxes = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte", "java/lang/Short",
        "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };
    mv.visitMethodInsn(184, boxes[tag], "valueOf", "(" + t.getDescriptor() + ")L" + boxes[tag] + ";"); // INVOKESTATIC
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
      mv.visitInsn(3 + value); // ICONST_M1..ICONST_5
    } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
      mv.visitIntInsn(16, value); // BIPUSH
    } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
      mv.visitIntInsn(17, value); // SIPUSH
    } else {
      mv.visitLdcInsn(new Integer(value));
    }
  }

  public void dup() {
    mv.visitInsn(89);
  }

  public void pop() {
    mv.visitInsn(87);
  }

  public void throwException() {
    mv.visitInsn(191); // ATHROW
  }

  public void newInstance(JavaType type) {
    mv.visitTypeInsn(187, type.getInternalName()); // NEW
  }

  public void invokeStatic(JavaType owner, MethodDescriptor2 method) {
    mv.visitMethodInsn(184, owner.getInternalName(), method.getName(), method.getDescriptor());
  }

  public void invokeConstructor(JavaType owner, MethodDescriptor2 method) {
    mv.visitMethodInsn(183, owner.getInternalName(), method.getName(), method.getDescriptor());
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
