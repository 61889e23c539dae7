package com.talnolio.javarebel;

/**
 * Hands out an ASN.1 value built on demand.
 */
public interface PrimitiveFactory {

  AsnPrimitive get();
}
