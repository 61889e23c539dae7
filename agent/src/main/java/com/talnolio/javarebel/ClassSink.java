/*
 * Declares callbacks for the parts of one class: header, source, outer class, annotations,
 * attributes, inner classes, fields, methods and end. The field, method and annotation callbacks
 * return a further sink for that member's own contents.
 */
package com.talnolio.javarebel;

public interface ClassSink {

  void visit(int access, int superAccess, String superName, String sourceFile, String next, String[] interfaces);

  void visitSource(String outerClass, String inner);

  void visitOuterClass(String outerClass, String inner, String next);

  AnnotationSink visitAnnotation(String outerClass, boolean inner);

  void visitAttribute(Attribute last);

  void visitInnerClass(String name, String outerName, String innerName, int innerClassAccess);

  FieldSink visitField(int type, String name, String desc, String signature, Object value);

  VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions);

  void visitEnd();
}
