/*
 * Collects ASN objects through AsnCollection and writes them as one DER set. Each element is
 * encoded into a temporary buffer, and the result is then emitted under the set tag.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * mutable class for producing DER encoded sets.
 */
public class EncodableList extends AsnCollection {
  public EncodableList() {
    super();
  }

  /**
   * Copies every element of the given set in index order, and sorts only when the flag is true.
   */
  EncodableList(EncodableSet encodableSet, boolean unsorted) {
    for (int i = 0; i != encodableSet.size(); i++) {
      addObject(encodableSet.get(i));
    }
    if (unsorted) {
      sort();
    }
  }

  void encodeTo(ObjectWriter out) throws IOException {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ObjectWriter aOut = new ObjectWriter(bOut);

    for (Enumeration en = getObjects(); en.hasMoreElements();) {
      Object obj = en.nextElement();

      aOut.writeObject(obj);
    }

    // Closing aOut makes sure all element bytes are in bOut before they are read.
    aOut.close();

    // 49 = constructed SET tag
    out.writeEncoded(49, bOut.toByteArray());
  }
}
