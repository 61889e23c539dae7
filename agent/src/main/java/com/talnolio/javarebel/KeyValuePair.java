package com.talnolio.javarebel;

/**
 * A parsed key with its value, which may be null.
 */
public class KeyValuePair {

  public final String key;

  public final String value;

  public KeyValuePair(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String toString() {
    return key + "=" + value;
  }
}
