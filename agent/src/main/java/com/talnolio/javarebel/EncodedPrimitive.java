package com.talnolio.javarebel;

/**
 * OCTET STRING whose bytes were read from a stream.
 */
public class EncodedPrimitive extends ByteArrayEncodable {

  public EncodedPrimitive(byte[] data) {
    super(data);
  }
}
