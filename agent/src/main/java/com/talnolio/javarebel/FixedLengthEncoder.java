package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Writes field values as unsigned big-endian byte strings of the field's width.
 */
public class FixedLengthEncoder {

  public int getByteLength(NumericValue fe) {
    return (fe.bitLength() + 7) / 8;
  }

  /**
   * Left-pads with zeros, or drops leading bytes (the sign byte) when the value is longer.
   */
  public byte[] toFixedBytes(BigInteger s, int qLength) {
    byte[] bytes = s.toByteArray();
    byte[] tmp = new byte[qLength];
    if (qLength < bytes.length) {
      System.arraycopy(bytes, bytes.length - qLength, tmp, 0, qLength);
    } else {
      System.arraycopy(bytes, 0, tmp, qLength - bytes.length, bytes.length);
    }
    return tmp;
  }
}
