/*
 * X9.62 field types and binary-field bases; the two basis identifiers extend BINARY_FIELD by the
 * arcs 3.2 and 3.3.
 */
package com.talnolio.javarebel;

/**
 * Field type identifiers of ANSI X9.62.
 */
public interface CurveTypes {

  CurveIdentifier PRIME_FIELD = new CurveIdentifier("1.2.840.10045.1.1");
  CurveIdentifier BINARY_FIELD = new CurveIdentifier("1.2.840.10045.1.2");
  CurveIdentifier TRINOMIAL_BASIS = new CurveIdentifier("1.2.840.10045.1.2.3.2");
  CurveIdentifier PENTANOMIAL_BASIS = new CurveIdentifier("1.2.840.10045.1.2.3.3");
}
