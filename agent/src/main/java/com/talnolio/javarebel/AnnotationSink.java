package com.talnolio.javarebel;

/**
 * Receives the values of one annotation, or of one array value inside it, closed by visitEnd.
 */
public interface AnnotationSink {

  void visit(String name, Object value);

  void visitEnum(String name, String desc, String value);

  AnnotationSink visitAnnotation(String name, String desc);

  AnnotationSink visitArray(String name);

  void visitEnd();
}
