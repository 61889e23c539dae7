package com.talnolio.javarebel;

/**
 * The sink of an accessor class of the named class: the accessor passes as written.
 */
class WrappedExpression extends ClassAdapter {

  WrappedExpression(ClassSink sink, String name, RebelRuntime runtime) {
    super(sink);
  }
}
