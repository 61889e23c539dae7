package com.talnolio.javarebel;

import java.security.SecureRandom;

/**
 * Randomness source and key size in bits for a key generator.
 */
public class KeyGenParameters {

  private final SecureRandom random;
  private final int strength;

  public KeyGenParameters(SecureRandom random, int strength) {
    this.random = random;
    this.strength = strength;
  }

  public SecureRandom getRandom() {
    return random;
  }

  public int getStrength() {
    return strength;
  }
}
