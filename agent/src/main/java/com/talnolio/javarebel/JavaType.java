package com.talnolio.javarebel;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.org.objectweb.asm.Type;

/**
 * A Java type as the class file names it: a primitive, an array, an object type or a method type.
 * getTag tells which (0 void, 1..8 primitives, 9 array, 10 object, 11 method). The static
 * methods give the internal name ("java/lang/String") and the descriptor ("Ljava/lang/String;")
 * of classes and methods. toString is the descriptor.
 */
public class JavaType {

  private final Type type;

  private JavaType(Type type) {
    this.type = type;
  }

  public static JavaType forClass(Class c) {
    return new JavaType(Type.getType(c));
  }

  public static JavaType forInternalName(String internalName) {
    return new JavaType(Type.getObjectType(internalName));
  }

  /**
   * The type of a field or method descriptor.
   */
  public static JavaType toType(String descriptor) {
    return new JavaType(Type.getType(descriptor));
  }

  public static String getInternalName(Class c) {
    return Type.getInternalName(c);
  }

  public static String internalName(Class c) {
    return Type.getInternalName(c);
  }

  public static String nameOf(Class c) {
    return Type.getInternalName(c);
  }

  public static String descriptor(Class c) {
    return Type.getDescriptor(c);
  }

  public static String descriptorOf(Class c) {
    return Type.getDescriptor(c);
  }

  public static String typeDescriptor(Class c) {
    return Type.getDescriptor(c);
  }

  public static String describe(Method m) {
    return Type.getMethodDescriptor(m);
  }

  public static JavaType[] getArgumentTypes(String methodDescriptor) {
    return wrap(Type.getArgumentTypes(methodDescriptor));
  }

  public static JavaType[] argumentTypes(String methodDescriptor) {
    return wrap(Type.getArgumentTypes(methodDescriptor));
  }

  public static JavaType[] parseParameters(String methodDescriptor) {
    return wrap(Type.getArgumentTypes(methodDescriptor));
  }

  public static JavaType getReturnType(String methodDescriptor) {
    return new JavaType(Type.getReturnType(methodDescriptor));
  }

  /**
   * The return type part of a method descriptor, after the closing parenthesis: "I" for
   * "(Ljava/lang/String;)I".
   */
  public static String getDescriptorHead(String methodDescriptor) {
    return methodDescriptor.substring(methodDescriptor.indexOf(')') + 1);
  }

  /**
   * A method descriptor from its return type descriptor and its parameter types.
   */
  public static String buildMethodDescriptor(String returnDescriptor, JavaType[] parameters) {
    StringBuffer sb = new StringBuffer("(");
    for (int i = 0; i < parameters.length; i++) {
      sb.append(parameters[i].getDescriptor());
    }
    return sb.append(')').append(returnDescriptor).toString();
  }

  private static JavaType[] wrap(Type[] types) {
    JavaType[] result = new JavaType[types.length];
    for (int i = 0; i < types.length; i++) {
      result[i] = new JavaType(types[i]);
    }
    return result;
  }

  public int getTag() {
    return type.getSort();
  }

  /**
   * The Java name: "int", "java.lang.String", "java.lang.String[]".
   */
  public String getClassName() {
    return type.getClassName();
  }

  public String getDescriptor() {
    return type.getDescriptor();
  }

  /**
   * The internal name of an object or array type: "java/lang/String", "[I".
   */
  public String getInternalName() {
    return type.getInternalName();
  }

  /**
   * The number of local variable or stack slots a value takes: 2 for long and double, 0 for void.
   */
  int getSize() {
    return type.getSize();
  }

  /**
   * The variant of a load, store or return opcode (ILOAD, ISTORE, IRETURN) for this type, e.g.
   * ALOAD for an object type.
   */
  int getOpcode(int intOpcode) {
    return type.getOpcode(intOpcode);
  }

  public JavaType getElementType() {
    return new JavaType(type.getElementType());
  }

  public int getDimensions() {
    return type.getDimensions();
  }

  public String toString() {
    return type.getDescriptor();
  }
}
