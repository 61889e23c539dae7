package com.talnolio.javarebel;

/**
 * Anything that has an ASN.1 form; equality of ASN.1 values goes through it.
 */
public interface ComparableValue {

  AsnPrimitive toAsn1();
}
