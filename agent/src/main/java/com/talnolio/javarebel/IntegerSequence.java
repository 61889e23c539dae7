/*
 * Holds two or three BigIntegerValue elements read in order from a sequence, and can rebuild a
 * sequence from them.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;
import java.util.Enumeration;

public class IntegerSequence extends AbstractSequence {

  BigIntegerValue first;
  BigIntegerValue second;
  BigIntegerValue third;

  /**
   * Needs at least two elements, each castable to BigIntegerValue. The third is optional, and any
   * further elements are ignored.
   */
  public IntegerSequence(Asn1Sequence sequence) {
    Enumeration e = sequence.getObjects();
    first = (BigIntegerValue)e.nextElement();
    second = (BigIntegerValue)e.nextElement();
    if (e.hasMoreElements()) {
      third = (BigIntegerValue)e.nextElement();
    } else {
      third = null;
    }
  }

  public BigInteger getFirstValue() {
    return first.getValue();
  }

  public BigInteger getSecondValue() {
    return second.getValue();
  }

  public BigInteger getThirdValue() {
    return third == null ? null : third.getValue();
  }

  public AsnPrimitive toPrimitive() {
    ElementVector v = new ElementVector();
    v.add(first);
    v.add(second);
    // The third element is written only when present, so a two-element input rebuilds as two
    // elements.
    if (getThirdValue() != null) v.add(third);
    return new SequenceObject(v);
  }

}
