package com.talnolio.javarebel;

/**
 * Puts a chain of visitors in front of a class sink: the returned sink receives the class and
 * passes it, transformed, to the given one.
 */
public interface Decorator {

  ClassSink wrap(ClassSink sink);
}
