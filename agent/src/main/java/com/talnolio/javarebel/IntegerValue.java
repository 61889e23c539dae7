/*
 * Holds an ASN.1 INTEGER as the two's-complement big-endian bytes that BigInteger produces, writes
 * them under tag 2, and rebuilds the BigInteger for hashing, equality and text.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.math.BigInteger;

/**
 * ASN.1 INTEGER.
 */
public class IntegerValue extends Asn1Primitive {

  private final byte[] bytes;

  public IntegerValue(int value) {
    this(BigInteger.valueOf(value));
  }

  public IntegerValue(BigInteger value) {
    // toByteArray gives the shortest form that keeps a sign bit, so 128 becomes the two bytes 0x00
    // 0x80.
    bytes = value.toByteArray();
  }

  IntegerValue(byte[] bytes) {
    this.bytes = bytes;
  }

  public BigInteger getBigValue() {
    return new BigInteger(bytes);
  }

  void encodeTo(ObjectWriter out) throws IOException {
    // 2 = INTEGER tag
    out.writeEncoded(2, bytes);
  }

  public int hashCode() {
    return getBigValue().hashCode();
  }

  boolean valueEquals(AsnPrimitive obj) {
    return obj instanceof IntegerValue && getBigValue().equals(((IntegerValue) obj).getBigValue());
  }

  public String toString() {
    return getBigValue().toString();
  }
}
