package com.talnolio.javarebel;

/**
 * Holds the raw bytes of a key or field element.
 */
public interface KeySource {

  byte[] getKeyBytes();
}
