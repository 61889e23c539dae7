package com.talnolio.javarebel;

/**
 * The processing every class gets when the agent was not started by premain: constructors are
 * left out of the method filter.
 */
class DefaultBytecodeProcessor implements Decorator {

  public ClassSink wrap(ClassSink sink) {
    return new ConstructorExcludingTransformer().wrap(sink);
  }
}
