package com.talnolio.javarebel;

/**
 * Message digest fed byte by byte or in ranges.
 */
public interface ByteDigest {

  String getAlgorithmName();

  int getDigestLength();

  void update(byte b);

  void update(byte[] b, int offset, int len);

  /**
   * Writes the digest at outOff, resets, and returns the number of bytes written.
   */
  int doFinal(byte[] out, int outOff);

  void reset();
}
