/*
 * Abstract integer with bitwise and arithmetic operations. toString prints the base-2 form of
 * toBigInteger(), e.g. 5 as "101" and -5 as "-101".
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public abstract class NumericValue implements Numeric {

	public abstract BigInteger toBigInteger();

	public abstract int bitLength();

	public abstract NumericValue and(NumericValue other);

	public abstract NumericValue or(NumericValue other);

	public abstract NumericValue not();

	public abstract NumericValue negate();

	public abstract NumericValue increment();

	public String toString() {
		return toBigInteger().toString(2);
	}
}
