/*
 * Decorates each ClassSink by wrapping it in a new ClassSinkAdapter.
 */
package com.talnolio.javarebel;

class VisitorWrapperFactory implements Decorator {
  public ClassSink wrap(ClassSink sink) {
    return new ClassSinkAdapter(sink);
  }
}
