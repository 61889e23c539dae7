package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads DER values: INTEGER, OCTET STRING, OBJECT IDENTIFIER, SEQUENCE and SET. Any other tag, an
 * indefinite length or a length past the end of the input throws IOException.
 */
public class Asn1InputStream {

  private final byte[] data;
  private int pos;
  private final int end;
  // Nesting depth, bounded so that hostile input cannot exhaust the stack.
  private final int depth;

  public Asn1InputStream(byte[] data) {
    this(data, 0, data.length, 0);
  }

  private Asn1InputStream(byte[] data, int pos, int end, int depth) {
    this.data = data;
    this.pos = pos;
    this.end = end;
    this.depth = depth;
  }

  private int readByte() throws IOException {
    if (pos >= end) {
      throw new IOException("unexpected end of ASN.1 data");
    }
    return data[pos++] & 0xFF;
  }

  private int readLength() throws IOException {
    int length = readByte();
    if (length > 127) {
      int size = length & 0x7F;
      if (size == 0 || size > 4) {
        throw new IOException("unsupported ASN.1 length");
      }
      length = 0;
      for (int i = 0; i < size; i++) {
        length = (length << 8) | readByte();
      }
      if (length < 0) {
        throw new IOException("negative ASN.1 length");
      }
    }
    if (length > end - pos) {
      throw new IOException("ASN.1 length " + length + " past end of data");
    }
    return length;
  }

  boolean available() {
    return pos < end;
  }

  public AsnPrimitive readObject() throws IOException {
    int tag = readByte();
    int length = readLength();
    int start = pos;
    pos += length;
    switch (tag) {
      case 2:
        if (length == 0) {
          throw new IOException("empty INTEGER");
        }
        return new BigIntegerValue(copy(start, length));
      case 4:
        return new ByteArrayEncodable(copy(start, length));
      case 6:
        if (length == 0) {
          throw new IOException("empty OBJECT IDENTIFIER");
        }
        return new CurveIdentifier(copy(start, length));
      case 48:
      case 49:
        if (depth >= 32) {
          throw new IOException("ASN.1 nesting too deep");
        }
        ElementVector v = new ElementVector();
        Asn1InputStream in = new Asn1InputStream(data, start, start + length, depth + 1);
        while (in.available()) {
          v.add(in.readObject());
        }
        if (tag == 48) {
          return new SequenceObject(v);
        }
        return new EncodableList(v, false);
      default:
        throw new IOException("unsupported ASN.1 tag " + tag);
    }
  }

  private byte[] copy(int start, int length) {
    byte[] b = new byte[length];
    System.arraycopy(data, start, b, 0, length);
    return b;
  }
}
