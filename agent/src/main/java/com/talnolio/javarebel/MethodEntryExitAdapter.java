/*
 * Wraps each visited method so ReentrancyGuard.enter runs first and ReentrancyGuard.exit runs
 * before every return and when an exception escapes. visitCode emits enter and marks the start of
 * the guarded range. visitInsn inserts exit ahead of return opcodes. visitMaxs, the last call on a
 * method, adds a catch-all handler that calls exit and rethrows. The guard class is loaded lazily
 * into a shared static field.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.objectweb.asm.Opcodes;

public class MethodEntryExitAdapter extends MethodAdapter implements CodeAdvice {
  private BytecodeLabel startLabel;
  private BytecodeLabel handlerLabel;
  static Class monitorClass;

  public MethodEntryExitAdapter(CodeEmitter cv, int flags, String className, String sig) {
    super(cv);
    startLabel = new BytecodeLabel();
    handlerLabel = new BytecodeLabel();
  }

  public void visitCode() {
    super.visitCode();
    if (monitorClass == null) {
      try {
        monitorClass = Class.forName("com.talnolio.javarebel.ReentrancyGuard");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    // 184 = invokestatic
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(monitorClass), "enter", "()V");
    mv.visitLabel(startLabel);
  }

  public void visitInsn(int opcode) {
    // 172..177 = ireturn..return
    if ((opcode >= 172) && (opcode <= 177)) {
      if (monitorClass == null) {
        try {
          monitorClass = Class.forName("com.talnolio.javarebel.ReentrancyGuard");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(monitorClass), "exit", "()V");
    }
    super.visitInsn(opcode);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    mv.visitLabel(handlerLabel);
    if (monitorClass == null) {
      try {
        monitorClass = Class.forName("com.talnolio.javarebel.ReentrancyGuard");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }

    }
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(monitorClass), "exit", "()V");
    // 191 = athrow
    mv.visitInsn(Opcodes.ATHROW);
    // A null type catches every throwable from startLabel up to the handler.
    mv.visitTryCatchBlock(startLabel, handlerLabel, handlerLabel, null);
    super.visitMaxs(maxStack, maxLocals);
  }
}
