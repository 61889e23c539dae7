/*
 * Arithmetic in GF(2^m), with the bits of a value as the coefficients of a polynomial over GF(2).
 * Addition is XOR, and multiplication is a carry-less shift-and-XOR product followed by reduce.
 * Squaring, square root and negation are built on these. The constructor accepts at most m bits,
 * so every product must be reduced before with() wraps it.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Element of the binary field GF(2^m) in polynomial basis, reduced by z^m + z^k3 + z^k2 + z^k1 + 1
 * (a trinomial when k2 and k3 are 0). Operations as in FieldElementImpl.
 */
public class GenericFieldElement extends NumericValue {

  private final int m;
  private final int k1;
  private final int k2;
  private final int k3;
  private final BigInteger x;

  public GenericFieldElement(int m, int k1, int k2, int k3, BigInteger x) {
    if (x.signum() < 0 || x.bitLength() > m) {
      throw new IllegalArgumentException("value invalid in F2m field element");
    }
    this.m = m;
    this.k1 = k1;
    this.k2 = k2;
    this.k3 = k3;
    this.x = x;
  }

  private GenericFieldElement with(BigInteger v) {
    return new GenericFieldElement(m, k1, k2, k3, v);
  }

  private BigInteger reduce(BigInteger v) {
    // Clears set bits from the top down to m. Since z^i equals z^(i-m) times (z^k3 + z^k2 + z^k1 +
    // 1), bit i is flipped off and bits d and d+k1 (and d+k2, d+k3) are flipped. For m = 3 and k1
    // = 1, 8 (z^3) becomes 3 (z + 1).
    for (int i = v.bitLength() - 1; i >= m; i--) {
      if (v.testBit(i)) {
        int d = i - m;
        v = v.flipBit(i).flipBit(d + k1).flipBit(d);
        if (k2 != 0) {
          v = v.flipBit(d + k2).flipBit(d + k3);
        }
      }
    }
    return v;
  }

  public BigInteger toBigInteger() {
    return x;
  }

  public int bitLength() {
    return m;
  }

  public NumericValue and(NumericValue b) {
    return with(x.xor(b.toBigInteger()));
  }

  public NumericValue or(NumericValue b) {
    BigInteger y = b.toBigInteger();
    BigInteger r = BigInteger.ZERO;
    for (int i = 0; i < y.bitLength(); i++) {
      if (y.testBit(i)) {
        r = r.xor(x.shiftLeft(i));
      }
    }
    return with(reduce(r));
  }

  public NumericValue not() {
    return or(this);
  }

  public NumericValue negate() {
    // In characteristic 2, -x equals x.
    return this;
  }

  /**
   * Every element has one square root: x^(2^(m-1)).
   */
  public NumericValue increment() {
    // Squaring m-1 times gives x^(2^(m-1)); since x^(2^m) = x, the square of that result is x.
    NumericValue r = this;
    for (int i = 1; i < m; i++) {
      r = r.not();
    }
    return r;
  }

  public boolean equals(Object other) {
    if (!(other instanceof GenericFieldElement)) {
      return false;
    }
    GenericFieldElement o = (GenericFieldElement) other;
    return m == o.m && k1 == o.k1 && k2 == o.k2 && k3 == o.k3 && x.equals(o.x);
  }

  public int hashCode() {
    return x.hashCode() ^ m ^ k1 ^ k2 ^ k3;
  }
}
