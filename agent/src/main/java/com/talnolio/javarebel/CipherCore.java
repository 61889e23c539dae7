package com.talnolio.javarebel;

/**
 * The block cipher: Triple DES, 8-byte blocks.
 */
public class CipherCore {

  public String getAlgorithmName() {
    return "DESede";
  }

  public int getBlockSize() {
    return 8;
  }
}
