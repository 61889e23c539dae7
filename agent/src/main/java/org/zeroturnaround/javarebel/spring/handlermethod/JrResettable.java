package org.zeroturnaround.javarebel.spring.handlermethod;

/**
 * A registry that can drop everything it registered, to be filled again.
 */
public interface JrResettable {

  void reset();
}
