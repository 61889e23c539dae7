/*
 * ASN.1 values serialize themselves. getEncoded runs the value through an ObjectWriter into an
 * in-memory buffer, and each subclass supplies its own encodeTo.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of every ASN.1 value; knows its own DER encoding.
 */
public abstract class AsnPrimitive implements ComparableValue {

  public AsnPrimitive toAsn1() {
    return this;
  }

  public byte[] getEncoded() throws IOException {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ObjectWriter out = new ObjectWriter(bOut);
    out.writeObject(this);
    out.close();
    return bOut.toByteArray();
  }

  /**
   * Subclasses write their tag and content here. It is package-private, so only classes of this
   * package can implement it.
   */
  abstract void encodeTo(ObjectWriter writer) throws IOException;
}
