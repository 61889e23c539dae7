/*
 * Rewrites method bytecode as it is visited, matching methods by name and descriptor and injecting
 * calls to static methods of a helper class. The helper is loaded by name on first use and cached
 * in helperClass. visitCode inserts a prologue at the start of newInstance and the annotation
 * methods. visitInsn routes the return values of getDeclaringClass and getModifiers through the
 * helper just before they return. Each injected call passes local 0 where a Constructor is
 * expected, so the visited methods are instance methods whose receiver is a Constructor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

/**
 * Adds support for Constructor and @Annotation aware methods.
 *
 */
public class ReflectionMethodAdapter extends MethodVisitorBase implements MethodVisitorHook 
{
  private String methodName;
  private String methodDescriptor;


  /**
   * name and descr select which rewrite, if any, applies to this method.
   */
  public ReflectionMethodAdapter(CodeEmitter emitter, String name, String descr) {
    super(emitter);
    this.methodName = name;
    this.methodDescriptor = descr;
  }

  public void visitCode() {
    super.visitCode();
    
    // Only the two newInstance descriptors that take an Object array are matched. Both pass only
    // the array in local 1 to the helper.
    if (methodName.equals("newInstance") && (methodDescriptor.equals("([Ljava/lang/Object;)Ljava/lang/Object;") || methodDescriptor.equals("([Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      // Call the helper's checkAndSetAccessibility(ctor); 25 = ALOAD, 184 = INVOKESTATIC
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "checkAndSetAccessibility", "(Ljava/lang/reflect/Constructor;)V");
      
      // start new block
      Label unversionedCtorCall = new Label();
      AccessFlags.markStart(emitter, unversionedCtorCall);
      AccessFlags.markEnd(emitter, unversionedCtorCall);

      // Jumps to the label when isVersioned is false, so the method's own body runs, and otherwise
      // falls through to the helper call.
      emitVersionCheck(unversionedCtorCall);
      
      // Call the helper's newInstance(ctor, args); 176 = ARETURN
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      emitter.visitVarInsn(Opcodes.ALOAD, 1);
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "newInstance", "(Ljava/lang/reflect/Constructor;[Ljava/lang/Object;)Ljava/lang/Object;");
      emitter.visitInsn(Opcodes.ARETURN);

      // Everything visited after this label, the method's original code, is the path for
      // unversioned constructors.
      emitter.visitLabel(unversionedCtorCall);
    }
    else if (methodName.equals("getAnnotation")) {
      // start new block
      Label unversionedCtorCall = new Label();
      AccessFlags.markStart(emitter, unversionedCtorCall);
      AccessFlags.markEnd(emitter, unversionedCtorCall);

      // Call the helper's getAnnotation(ctor, annoClass)
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      emitter.visitVarInsn(Opcodes.ALOAD, 1);
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "getAnnotation", "(Ljava/lang/reflect/Constructor;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      emitter.visitInsn(Opcodes.ARETURN);

      emitter.visitLabel(unversionedCtorCall);
    }
    else if (methodName.equals("getDeclaredAnnotations")) {
      // start new block
      Label unversionedCtorCall = new Label();
      AccessFlags.markStart(emitter, unversionedCtorCall);
      AccessFlags.markEnd(emitter, unversionedCtorCall);

      // Call the helper's getDeclaredAnnotations(ctor)
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "getDeclaredAnnotations", "(Ljava/lang/reflect/Constructor;)[Ljava/lang/annotation/Annotation;");
      emitter.visitInsn(Opcodes.ARETURN);

      emitter.visitLabel(unversionedCtorCall);
    }
    else if (methodName.equals("getParameterAnnotations")) {
      // start new block
      Label unversionedCtorCall = new Label();
      AccessFlags.markStart(emitter, unversionedCtorCall);
      AccessFlags.markEnd(emitter, unversionedCtorCall);

      // Call the helper's getParameterAnnotations(ctor)
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "getParameterAnnotations", "(Ljava/lang/reflect/Constructor;)[[Ljava/lang/annotation/Annotation;");
      emitter.visitInsn(Opcodes.ARETURN);

      emitter.visitLabel(unversionedCtorCall);
    }
  }

  /**
   * Existing return instructions are intercepted, so every return site of a matched method is
   * rewritten, not just the first.
   */
  public void visitInsn(int inst)
  {
    // 176 = ARETURN
    if (inst == 176 && methodName.equals("getDeclaringClass") && methodDescriptor.equals("()Ljava/lang/Class;")) {
      // start new block
      Label end = new Label();
      AccessFlags.markStart(emitter, end);
      AccessFlags.markEnd(emitter, end);

      //   Class<T> clazz = getDeclaringClass();
      //   return helper.getDeclaringClass(clazz, this);
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      // The original return value is already on the stack under this, which matches the helper's
      // (Class, Constructor) parameters, and the helper's result becomes the returned value.
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Constructor;)Ljava/lang/Class;");

      // end of block
      emitter.visitLabel(end);
    }

    // 172 = IRETURN
    else if (inst == 172 && methodName.equals("getModifiers") && methodDescriptor.equals("()I")) {
      // start new block
      Label end = new Label();
      AccessFlags.markStart(emitter, end);
      AccessFlags.markEnd(emitter, end);

      //   return helper.getModifiers(modifiers, this);
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      // The int about to be returned and this become the helper's two arguments, and its int
      // result is what IRETURN returns.
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "getModifiers", "(ILjava/lang/reflect/Constructor;)I");

      // end of block
      emitter.visitLabel(end);
    }

    // The original return instruction is always emitted after any injected code.
    super.visitInsn(inst);
  }

  private void emitVersionCheck(Label target) {
    emitter.visitVarInsn(Opcodes.ALOAD, 0);
    emitter.visitMethodInsn(Opcodes.INVOKESTATIC, TypeUtils.internalName(helperClass == null ? (helperClass = loadHelperClass("com.talnolio.javarebel.fx")) : helperClass), "isVersioned", "(Ljava/lang/reflect/Constructor;)Z");
    // 153 = IFEQ: jump to target when the constructor is not versioned
    emitter.visitJumpInsn(Opcodes.IFEQ, target);
  }
  
  /**
   * Cached after the first load and shared by all instances.
   */
  static Class helperClass;
  
  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError with the same message, so
   * the call can sit inside an expression.
   */
  static Class loadHelperClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
