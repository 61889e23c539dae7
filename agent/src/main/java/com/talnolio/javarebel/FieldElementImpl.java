/*
 * Arithmetic in the prime field of integers modulo q, where each operation returns a new element.
 * The constructor keeps the value in 0..q-1, so every result is reduced mod q before it is
 * wrapped. increment derives a square root from Euler's criterion, then either a shortcut or the
 * Tonelli-Shanks loop.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Element of the prime field of order q. and = addition, or = multiplication, not = squaring,
 * negate = additive inverse, increment = square root (null when there is none).
 */
public class FieldElementImpl extends NumericValue {

  private final BigInteger q;
  private final BigInteger x;

  public FieldElementImpl(BigInteger q, BigInteger x) {
    // Rejects values outside 0..q-1; for q = 7, x = 7 throws while 6 passes.
    if (x.signum() < 0 || x.compareTo(q) >= 0) {
      throw new IllegalArgumentException("value too large in field element");
    }
    this.q = q;
    this.x = x;
  }

  public BigInteger toBigInteger() {
    return x;
  }

  public int bitLength() {
    return q.bitLength();
  }

  public NumericValue and(NumericValue b) {
    return new FieldElementImpl(q, x.add(b.toBigInteger()).mod(q));
  }

  public NumericValue or(NumericValue b) {
    return new FieldElementImpl(q, x.multiply(b.toBigInteger()).mod(q));
  }

  public NumericValue not() {
    return new FieldElementImpl(q, x.multiply(x).mod(q));
  }

  public NumericValue negate() {
    // BigInteger.mod never returns a negative, so for q = 7 and x = 3 the result is 4, and zero
    // stays zero.
    return new FieldElementImpl(q, x.negate().mod(q));
  }

  /**
   * Square root by Tonelli-Shanks; q is taken to be an odd prime.
   */
  public NumericValue increment() {
    if (x.signum() == 0) {
      return this;
    }
    // Euler's criterion: x^((q-1)/2) is 1 just for nonzero squares. For q = 7, x = 2 gives 8 mod 7
    // = 1, a square, while x = 3 gives 27 mod 7 = 6, so null is returned.
    BigInteger e = q.subtract(ONE).shiftRight(1);
    if (!x.modPow(e, q).equals(ONE)) {
      return null;
    }
    // With q odd, a set bit 1 means q = 3 mod 4; for q = 7, x = 2 the root is 2^2 = 4, and 4 * 4 =
    // 16 = 2 mod 7.
    if (q.testBit(1)) {
      // q = 3 (mod 4): x^((q + 1) / 4)
      return new FieldElementImpl(q, x.modPow(q.add(ONE).shiftRight(2), q));
    }
    // Splits q - 1 into t * 2^s with t odd, then searches upward from 2 for a non-square z.
    int s = q.subtract(ONE).getLowestSetBit();
    BigInteger t = q.subtract(ONE).shiftRight(s);
    BigInteger z = TWO;
    while (z.modPow(e, q).equals(ONE)) {
      z = z.add(ONE);
    }
    BigInteger c = z.modPow(t, q);
    BigInteger r = x.modPow(t.add(ONE).shiftRight(1), q);
    BigInteger u = x.modPow(t, q);
    int m = s;
    // Each round finds the least i with u^(2^i) = 1 and corrects r so that r^2 = x * u still
    // holds; the loop ends once u reaches 1.
    while (!u.equals(ONE)) {
      int i = 0;
      for (BigInteger u2 = u; !u2.equals(ONE); u2 = u2.multiply(u2).mod(q)) {
        i++;
      }
      BigInteger b = c.modPow(ONE.shiftLeft(m - i - 1), q);
      r = r.multiply(b).mod(q);
      c = b.multiply(b).mod(q);
      u = u.multiply(c).mod(q);
      m = i;
    }
    return new FieldElementImpl(q, r);
  }

  public boolean equals(Object other) {
    if (!(other instanceof FieldElementImpl)) {
      return false;
    }
    FieldElementImpl o = (FieldElementImpl) other;
    return q.equals(o.q) && x.equals(o.x);
  }

  public int hashCode() {
    return q.hashCode() ^ x.hashCode();
  }
}
