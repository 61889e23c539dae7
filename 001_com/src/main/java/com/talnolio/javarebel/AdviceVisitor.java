package com.talnolio.javarebel;

/**
 * Adds advice code to a method as it passes: the entry advice at the start of the code, the exit
 * advice after the method's own code, where only jumps from the entry advice reach it. When not
 * enabled the method passes unchanged.
 */
class AdviceVisitor extends MethodAdapter {

  private final VisitorDelegate target;
  private final boolean enabled;
  private final EntryAdvice entry;
  private final ExitAdvice exit;

  AdviceVisitor(VisitorDelegate mv, boolean enabled, EntryAdvice entry, ExitAdvice exit) {
    super(mv);
    this.target = mv;
    this.enabled = enabled;
    this.entry = entry;
    this.exit = exit;
  }

  public void visitCode() {
    super.visitCode();
    if (enabled && entry != null) {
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
