package com.talnolio.javarebel;

/**
 * Passes the class on unchanged; it separates the visitors that see the class as declared from
 * those that rewrite it.
 */
class DelegatingClassVisitor extends ClassAdapter {

  DelegatingClassVisitor(ClassSink cv) {
    super(cv);
  }
}
