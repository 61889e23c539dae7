/*
 * A pass-through class sink. Every visit call goes unchanged to the wrapped sink cv, and the
 * annotation, field and method sinks it returns are handed back as they are. A subclass can
 * override visitMethod to wrap the returned delegate and change only that method's code.
 */
package com.talnolio.javarebel;

/**
 * A class sink that passes every call on to another one; subclasses override the calls they
 * change.
 */
public class ClassAdapter implements ClassSink {

  /**
   * The next sink in the chain. Subclasses reach it directly to drop, add or reorder calls.
   */
  protected ClassSink cv;

  public ClassAdapter(ClassSink cv) {
    this.cv = cv;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
  }

  public void visitSource(String source, String debug) {
    cv.visitSource(source, debug);
  }

  public void visitOuterClass(String owner, String name, String desc) {
    cv.visitOuterClass(owner, name, desc);
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return cv.visitAnnotation(desc, visible);
  }

  public void visitAttribute(Attribute attr) {
    cv.visitAttribute(attr);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    cv.visitInnerClass(name, outerName, innerName, access);
  }

  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    return cv.visitField(access, name, desc, signature, value);
  }

  public VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return cv.visitMethod(access, name, desc, signature, exceptions);
  }

  public void visitEnd() {
    cv.visitEnd();
  }
}
