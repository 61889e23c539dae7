package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Elliptic curve y^2 = x^3 + a x + b over some field.
 */
public abstract class Curve {

  NumericValue a;
  NumericValue b;

  public abstract NumericValue createFieldElement(BigInteger v);

  public abstract EcPoint decodePoint(byte[] data);

  public abstract EcPoint getInfinity();
}
