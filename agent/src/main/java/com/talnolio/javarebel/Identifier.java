package com.talnolio.javarebel;

/**
 * A member named by name and descriptor.
 */
public interface Identifier {

  String getName();

  String getDescriptor();
}
