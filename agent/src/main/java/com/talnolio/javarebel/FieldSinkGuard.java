/*
 * Wraps a FieldSink and checks each call before forwarding it. No call may follow visitEnd,
 * annotation descriptors are validated and their sinks wrapped, and null attributes are rejected.
 */
package com.talnolio.javarebel;

public class FieldSinkGuard implements FieldSink {

  private final FieldSink delegate;
  private boolean finished;

  public FieldSinkGuard(FieldSink delegate) {
    this.delegate = delegate;
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    checkNotEnded();
    DescriptorChecks.checkDesc(desc, false);
    return new AnnotationSinkWrapper(delegate.visitAnnotation(desc, visible));
  }

  public void visitAttribute(Attribute attr) {
    checkNotEnded();
    if (attr == null) {
      throw new IllegalArgumentException("Invalid attribute (must not be null)");
    }
    delegate.visitAttribute(attr);
  }

  public void visitEnd() {
    checkNotEnded();
    // Set before forwarding, so later calls are refused even if the delegate's visitEnd throws.
    finished = true;
    delegate.visitEnd();
  }

  private void checkNotEnded() {
    if (finished) {
      throw new IllegalStateException("Cannot call a visit method after visitEnd has been called");
    }
  }
}
