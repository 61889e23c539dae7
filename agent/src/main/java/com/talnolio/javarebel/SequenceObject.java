/*
 * The elements are encoded into a buffer first, because the DER length must come before the
 * content and is only known afterwards.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * DER-encoded SEQUENCE.
 */
public class SequenceObject extends Asn1Sequence {

  public SequenceObject(EncodableSet v) {
    // Copies the set's elements in index order, which is the order in which they are encoded.
    for (int i = 0; i != v.size(); i++) {
      addObject(v.get(i));
    }
  }

  void encodeTo(ObjectWriter out) throws IOException {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ObjectWriter aOut = new ObjectWriter(bOut);
    for (Enumeration e = getObjects(); e.hasMoreElements();) {
      aOut.writeObject(e.nextElement());
    }
    aOut.close();
    // 48 = constructed SEQUENCE tag
    out.writeEncoded(48, bOut.toByteArray());
  }
}
