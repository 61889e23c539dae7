package com.talnolio.javarebel;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Makes Triple DES keys: strength counts key bytes times 8 (192 for three keys), of which 7 bits a
 * byte are effective.
 */
public class KeyBytesEngine {

  private KeyGenerator generator;

  public void init(KeyGenParameters params) {
    try {
      generator = KeyGenerator.getInstance("DESede");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.getMessage());
    }
    generator.init(params.getStrength() * 7 / 8, params.getRandom());
  }

  public byte[] generate() {
    return generator.generateKey().getEncoded();
  }
}
