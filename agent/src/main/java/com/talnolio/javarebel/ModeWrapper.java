package com.talnolio.javarebel;

/**
 * Cipher block chaining over a block cipher, with an all-zero IV.
 */
public class ModeWrapper {

  private final CipherCore cipher;

  public ModeWrapper(CipherCore cipher) {
    this.cipher = cipher;
  }

  public CipherCore getUnderlyingCipher() {
    return cipher;
  }

  public String getTransformation() {
    return cipher.getAlgorithmName() + "/CBC";
  }
}
