package com.talnolio.javarebel;

/**
 * Enforces call order on the wrapped annotation sink: nothing may follow visitEnd. Nested
 * annotation and array sinks are wrapped too.
 */
class AnnotationSinkWrapper implements AnnotationSink {

  private final AnnotationSink delegate;
  private boolean finished;

  AnnotationSinkWrapper(AnnotationSink delegate) {
    this.delegate = delegate;
  }

  public void visit(String name, Object value) {
    checkNotEnded();
    delegate.visit(name, value);
  }

  public void visitEnum(String name, String desc, String value) {
    checkNotEnded();
    DescriptorChecks.checkDesc(desc, false);
    delegate.visitEnum(name, desc, value);
  }

  public AnnotationSink visitAnnotation(String name, String desc) {
    checkNotEnded();
    DescriptorChecks.checkDesc(desc, false);
    return new AnnotationSinkWrapper(delegate.visitAnnotation(name, desc));
  }

  public AnnotationSink visitArray(String name) {
    checkNotEnded();
    return new AnnotationSinkWrapper(delegate.visitArray(name));
  }

  public void visitEnd() {
    checkNotEnded();
    finished = true;
    delegate.visitEnd();
  }

  private void checkNotEnded() {
    if (finished) {
      throw new IllegalStateException("Cannot call a visit method after visitEnd has been called");
    }
  }
}
