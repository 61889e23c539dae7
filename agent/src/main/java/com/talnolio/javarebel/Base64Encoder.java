package com.talnolio.javarebel;

/**
 * Base64 text of bytes (RFC 4648 alphabet, padded).
 */
public class Base64Encoder {

  public static String encode(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
