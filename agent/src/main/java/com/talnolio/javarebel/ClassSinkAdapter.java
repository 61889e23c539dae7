/*
 * Checks the order of visit calls on a class sink before passing each one on. visit must come
 * first and only once, every member call must fall between visit and visitEnd, and nothing may
 * follow visitEnd. Two flags hold this state. Annotation and field descriptors are checked, and
 * the annotation and field sinks handed back are wrapped.
 */
package com.talnolio.javarebel;

/**
 * Enforces call order on the wrapped class sink: visit comes first and once, nothing follows
 * visitEnd. Field sinks it hands out are guarded by {@link FieldSinkGuard}.
 */
class ClassSinkAdapter extends ClassAdapter {

  /**
   * Set by the first visit call; a second visit throws before anything reaches the wrapped sink.
   */
  private boolean started;
  private boolean finished;

  ClassSinkAdapter(ClassSink cv) {
    super(cv);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (started) {
      throw new IllegalStateException("visit must be called only once");
    }
    // started is set before checkState so that this first call passes the check; finished cannot
    // be set yet, because visitEnd itself requires started.
    started = true;
    checkState();
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public void visitSource(String source, String debug) {
    checkState();
    super.visitSource(source, debug);
  }

  public void visitOuterClass(String owner, String name, String desc) {
    checkState();
    super.visitOuterClass(owner, name, desc);
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    checkState();
    // Passing false means the descriptor must be exactly one field type, so "V" is rejected here.
    DescriptorChecks.checkDesc(desc, false);
    return new AnnotationSinkWrapper(super.visitAnnotation(desc, visible));
  }

  public void visitAttribute(Attribute attr) {
    checkState();
    if (attr == null) {
      throw new IllegalArgumentException("Invalid attribute (must not be null)");
    }
    super.visitAttribute(attr);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    checkState();
    super.visitInnerClass(name, outerName, innerName, access);
  }

  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    checkState();
    DescriptorChecks.checkDesc(desc, false);
    return new FieldSinkGuard(super.visitField(access, name, desc, signature, value));
  }

  public VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    checkState();
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  public void visitEnd() {
    checkState();
    // The flag is set after the check so this call passes; any later call, a second visitEnd
    // included, throws.
    finished = true;
    super.visitEnd();
  }

  private void checkState() {
    if (!started) {
      throw new IllegalStateException("Cannot visit member before visit has been called.");
    }
    if (finished) {
      throw new IllegalStateException("Cannot visit member after visitEnd has been called.");
    }
  }
}
