/*
 * An INTEGER built from a BigInteger or from encoded content bytes, both passed to IntegerValue;
 * getValue returns it as a BigInteger.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * INTEGER as read from an encoding.
 */
public class BigIntegerValue extends IntegerValue {

  public BigIntegerValue(BigInteger value) {
    super(value);
  }

  BigIntegerValue(byte[] bytes) {
    super(bytes);
  }

  public BigInteger getValue() {
    return getBigValue();
  }
}
