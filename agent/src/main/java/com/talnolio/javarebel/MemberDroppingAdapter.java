package com.talnolio.javarebel;

/**
 * A class adapter that drops the outer class, annotations, attributes, inner classes and fields of
 * the class it reads; subclasses write the methods they keep (WrappedExpression, the version
 * writer of ManagedClassSink).
 */
class MemberDroppingAdapter extends ClassAdapter {

  MemberDroppingAdapter(ClassSink cv) {
    super(cv);
  }

  public void visitOuterClass(String owner, String name, String desc) {
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return null;
  }

  public void visitAttribute(Attribute attr) {
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
  }

  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    return null;
  }
}
