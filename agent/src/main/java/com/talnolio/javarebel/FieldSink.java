package com.talnolio.javarebel;

/**
 * Receives a field's annotations and attributes, closed by visitEnd.
 */
public interface FieldSink {

  AnnotationSink visitAnnotation(String desc, boolean visible);

  void visitAttribute(Attribute attr);

  void visitEnd();
}
