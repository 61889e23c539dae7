package com.talnolio.javarebel;

/**
 * The sink of an accessor class of the named class: the accessor passes as written.
 */
class WrappedExpression extends ClassAdapter {

  private final String name;
  private final RebelRuntime runtime;

  WrappedExpression(ClassSink sink, String name, RebelRuntime runtime) {
    super(sink);
    this.name = name;
    this.runtime = runtime;
  }
}
