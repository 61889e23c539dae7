package com.talnolio.javarebel;

/**
 * A structure written as one ASN.1 sequence.
 */
public abstract class AbstractSequence extends AbstractKey {

  public abstract AsnPrimitive toPrimitive();
}
