/*
 * Wraps each given ClassSink in a WrappedExpression that carries the fixed name and runtime.
 */
package com.talnolio.javarebel;

class WrappingDecorator implements Decorator {

  WrappingDecorator(RebelRuntime source, String decoratorName) {
    scope = source;
    name = decoratorName;
  }

  public ClassSink wrap(ClassSink r) {
    return new WrappedExpression(r, name, scope);
  }

  private final String name;
  private final RebelRuntime scope;
}
