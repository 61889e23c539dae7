package com.talnolio.javarebel;

/**
 * The code emitter that a {@link ClassSink} hands out for one method; adapters that wrap it are
 * handed on in its place.
 */
public interface VisitorDelegate extends CodeEmitter {
}
