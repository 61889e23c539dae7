package com.talnolio.javarebel;

/**
 * Key given as bytes: a secret key, or an encoded (X.509) public key.
 */
public class KeyParameters implements KeyBase {

  private final byte[] key;

  public KeyParameters(byte[] key) {
    this.key = (byte[]) key.clone();
  }

  public byte[] getKey() {
    return (byte[]) key.clone();
  }
}
