package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ASN.1 OBJECT IDENTIFIER naming a curve or a field type, e.g. "1.2.840.10045.3.1.7".
 */
public class CurveIdentifier extends Asn1Primitive {

  private final String id;

  public CurveIdentifier(String id) {
    this.id = id;
  }

  /**
   * Decodes the content octets: the first value holds the first two arcs (40 * a + b), every
   * value is base 128 with the high bit set on all but its last byte.
   */
  CurveIdentifier(byte[] bytes) throws IOException {
    StringBuffer sb = new StringBuffer();
    long value = 0;
    boolean first = true;
    for (int i = 0; i < bytes.length; i++) {
      if (value > (Long.MAX_VALUE >>> 7)) {
        throw new IOException("object identifier arc too large");
      }
      value = (value << 7) | (bytes[i] & 0x7F);
      if ((bytes[i] & 0x80) == 0) {
        if (first) {
          long a = Math.min(value / 40, 2);
          sb.append(a).append('.').append(value - a * 40);
          first = false;
        } else {
          sb.append('.').append(value);
        }
        value = 0;
      }
    }
    if (first || (bytes[bytes.length - 1] & 0x80) != 0) {
      throw new IOException("truncated object identifier");
    }
    id = sb.toString();
  }

  public String getId() {
    return id;
  }

  void encodeTo(ObjectWriter out) throws IOException {
    String[] arcs = id.split("\\.");
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    writeArc(bOut, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
    for (int i = 2; i < arcs.length; i++) {
      writeArc(bOut, Long.parseLong(arcs[i]));
    }
    // 6 = OBJECT IDENTIFIER tag
    out.writeEncoded(6, bOut.toByteArray());
  }

  private static void writeArc(ByteArrayOutputStream out, long value) {
    int shift = 0;
    while ((value >>> (shift + 7)) != 0) {
      shift += 7;
    }
    for (; shift > 0; shift -= 7) {
      out.write((int) ((value >>> shift) & 0x7F) | 0x80);
    }
    out.write((int) (value & 0x7F));
  }

  public int hashCode() {
    return id.hashCode();
  }

  boolean valueEquals(AsnPrimitive obj) {
    return obj instanceof CurveIdentifier && id.equals(((CurveIdentifier) obj).id);
  }

  public String toString() {
    return id;
  }
}
