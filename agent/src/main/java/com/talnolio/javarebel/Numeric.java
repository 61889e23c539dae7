package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Small constants shared by the field arithmetic.
 */
public interface Numeric {

  BigInteger ONE = BigInteger.valueOf(1);
  BigInteger TWO = BigInteger.valueOf(2);
  BigInteger FOUR = BigInteger.valueOf(4);
}
