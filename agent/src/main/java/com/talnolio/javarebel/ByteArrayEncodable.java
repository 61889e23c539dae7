/*
 * An OCTET STRING over a byte array that also acts as a key source. Equality and the hash code
 * both follow the array's contents, not its identity.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Arrays;

/**
 * ASN.1 OCTET STRING.
 */
public class ByteArrayEncodable extends Asn1Primitive implements KeySource {

  /**
   * Stored as given and returned by getKeyBytes without copying, so a caller's changes to the
   * array show through.
   */
  private final byte[] data;

  public ByteArrayEncodable(byte[] data) {
    this.data = data;
  }

  public byte[] getKeyBytes() {
    return data;
  }

  void encodeTo(ObjectWriter out) throws IOException {
    // 4 = OCTET STRING tag
    out.writeEncoded(4, data);
  }

  public int hashCode() {
    return Arrays.hashCode(data);
  }

  boolean valueEquals(AsnPrimitive obj) {
    return obj instanceof ByteArrayEncodable && Arrays.equals(data, ((ByteArrayEncodable) obj).data);
  }
}
