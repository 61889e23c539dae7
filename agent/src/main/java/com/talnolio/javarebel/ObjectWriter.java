/*
 * Encodes values onto the wrapped stream as a tag byte, a DER length and the content bytes.
 */
package com.talnolio.javarebel;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASN.1 values in DER: tag, definite length, content.
 */
public class ObjectWriter extends FilterOutputStream {

  public ObjectWriter(OutputStream out) {
    super(out);
  }

  private void writeLength(int length) throws IOException {
    if (length < 128) {
      write(length);
      return;
    }
    // Long form: counts the bytes the length needs, writes 0x80 | count, then those bytes high
    // first; 300 gives 0x82 0x01 0x2C, since write keeps only the low byte.
    int size = 1;
    for (int v = length >>> 8; v != 0; v >>>= 8) {
      size++;
    }
    write(0x80 | size);
    for (int i = (size - 1) * 8; i >= 0; i -= 8) {
      write(length >>> i);
    }
  }

  public void writeEncoded(int tag, byte[] bytes) throws IOException {
    write(tag);
    writeLength(bytes.length);
    write(bytes);
  }

  public void writeObject(Object obj) throws IOException {
    // Only a ComparableValue can encode itself.
    if (obj instanceof ComparableValue) {
      ((ComparableValue) obj).toAsn1().encodeTo(this);
    } else {
      throw new IOException("object not encodable: " + obj);
    }
  }
}
