package com.talnolio.javarebel;

/**
 * Adds advice code to a method as it passes: the entry advice at the start of the code (in a
 * constructor, if asked, once the instance is initialized), the exit advice after the method's own
 * code, where only jumps from the entry advice reach it. When not enabled the method passes
 * unchanged.
 */
class AdviceVisitor extends MethodAdapter {

  private final VisitorDelegate target;
  private final boolean enabled;
  private final EntryAdvice entry;
  private final ExitAdvice exit;
  /**
   * In a constructor whose entry advice waits for the instance: the NEWs whose <init> call is
   * still to come; -1 once the advice has run (or at the start of the code).
   */
  private int news;

  AdviceVisitor(VisitorDelegate mv, boolean enabled, EntryAdvice entry, ExitAdvice exit) {
    this(mv, enabled, entry, exit, false);
  }

  /**
   * afterInit: a constructor's entry advice runs once the call of the super or this constructor
   * has initialized the instance, the first <init> call that no NEW of the code opened.
   */
  AdviceVisitor(VisitorDelegate mv, boolean enabled, EntryAdvice entry, ExitAdvice exit, boolean afterInit) {
    super(mv);
    this.target = mv;
    this.enabled = enabled;
    this.entry = entry;
    this.exit = exit;
    this.news = afterInit ? 0 : -1;
  }

  public void visitCode() {
    super.visitCode();
    if (enabled && entry != null && news < 0) {
      entry.onEntry(target);
    }
  }

  public void visitTypeInsn(int opcode, String type) {
    if (opcode == 187 && news >= 0) news++; // NEW
    super.visitTypeInsn(opcode, type);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    super.visitMethodInsn(opcode, owner, name, desc);
    if (opcode == 183 && name.equals("<init>") && news >= 0 && news-- == 0 && enabled && entry != null) { // INVOKESPECIAL
      entry.onEntry(target);
    }
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    if (enabled && exit != null) {
      exit.onExit(target);
    }
    super.visitMaxs(maxStack, maxLocals);
  }
}
