/*
 * Holds a curve field description as a type identifier plus an ASN.1 value, and encode writes the
 * two as a sequence in that order. The prime-field form stores a single integer. The binary-field
 * form stores m, then a basis identifier, then that basis's parameters. The sequence constructor
 * reads the pair back from positions 0 and 1.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public class PublicKeyInfo extends AbstractKey implements CurveTypes {
  private CurveIdentifier type;
  private AsnPrimitive value;

  public PublicKeyInfo(BigInteger value) {
    this.type = CurveTypes.PRIME_FIELD;
    this.value = new IntegerValue(value);
  }

  public PublicKeyInfo(int m, int k1, int k2, int k3) {
    this.type = CurveTypes.BINARY_FIELD;

    ElementVector baseTypes = new ElementVector();
    baseTypes.add(new IntegerValue(m));

    // k2 == 0 selects a trinomial basis that carries only k1. For example m=5, k1=2, k2=0 gives
    // [5, TRINOMIAL_BASIS, 2]. Any other k2 gives a pentanomial basis whose k1, k2 and k3 are
    // nested in their own sequence.
    if (k2 == 0) {
      baseTypes.add(CurveTypes.TRINOMIAL_BASIS);
      baseTypes.add(new IntegerValue(k1));
    } else {
      baseTypes.add(CurveTypes.PENTANOMIAL_BASIS);
      ElementVector ks = new ElementVector();
      ks.add(new IntegerValue(k1));
      ks.add(new IntegerValue(k2));
      ks.add(new IntegerValue(k3));
      baseTypes.add(new SequenceObject(ks));
    }

    this.value = new SequenceObject(baseTypes);
  }

  public PublicKeyInfo(Asn1Sequence seq) {
    // The element order must match encode; elements of other types fail with ClassCastException.
    this.type = (CurveIdentifier)seq.get(0);
    this.value = (AsnPrimitive)seq.get(1);
  }

  public CurveIdentifier getType() {
    return type;
  }

  public AsnPrimitive getValue() {
    return value;
  }

  public AsnPrimitive encode() {
    ElementVector v = new ElementVector();
    v.add(type);
    v.add(value);
    return new SequenceObject(v);
  }
}
