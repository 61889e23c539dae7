package com.talnolio.javarebel;

/**
 * Wraps a sink in a method filter for constructors.
 *
 */
class ConstructorExcludingTransformer implements Decorator {

  public ClassSink wrap(ClassSink next) {
    // "<init>" is the JVM name for constructors; the static initializer "<clinit>" is not in the
    // list.
    return new MethodFilterVisitor(next, false, new String[] { "<init>" });
  }
  
}
