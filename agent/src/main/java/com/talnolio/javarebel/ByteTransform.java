package com.talnolio.javarebel;

/**
 * Keyed transform of whole byte arrays.
 */
public interface ByteTransform {

  /**
   * The key bytes.
   */
  byte[] getData();

  byte[] transform(byte[] bytes) throws RebelException3;
}
