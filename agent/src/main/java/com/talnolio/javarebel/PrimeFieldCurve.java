/*
 * Curve over integers modulo a prime, holding the coefficients a and b as field elements and a
 * single point at infinity. decodePoint reads the leading byte: 0 means infinity, 4, 6 or 7 mean x
 * and y halves follow, and 2 or 3 mean x follows with y's parity in the low bit. equals and
 * hashCode depend on prime, a and b.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public class PrimeFieldCurve extends Curve {

    BigInteger prime;
    EcPointCodec infinity;

    public PrimeFieldCurve(BigInteger p, BigInteger A, BigInteger B) {
        // prime has to be set first, because createFieldElement builds a and b with it.
        prime = p;
        a = createFieldElement(A);
        b = createFieldElement(B);
        infinity = new EcPointCodec(this, null, null);
    }

    public BigInteger getPrime() {
        return prime;
    }

    public NumericValue createFieldElement(BigInteger v) {
        return new FieldElementImpl(prime, v);
    }

    public EcPoint decodePoint(byte data[]) {
        Object point = null;
        switch (data[0]) {
            case 0: // '\0'
                return getInfinity();

            case 4: // '\004'
            case 6: // '\006'
            case 7: // '\007'
                // For example, a 65-byte input gives x from bytes 1 to 32 and y from bytes 33 to
                // 64, both read as unsigned.
                byte xData[] = new byte[(data.length - 1) / 2];
                byte yData[] = new byte[(data.length - 1) / 2];
                System.arraycopy(data, 1, xData, 0, xData.length);
                System.arraycopy(data, xData.length + 1, yData, 0, yData.length);
                point = new EcPointCodec(this, new FieldElementImpl(prime, new BigInteger(1, xData)), new FieldElementImpl(prime, new BigInteger(1, yData)));
                break;

            case 2: // '\002'
            case 3: // '\003'
                int parity = data[0] & 1;
                byte xData1[] = new byte[data.length - 1];
                System.arraycopy(data, 1, xData1, 0, xData1.length);
                NumericValue x = new FieldElementImpl(prime, new BigInteger(1, xData1));
                NumericValue y = x.or(x.not().and(a)).and(b).increment();
                if (y == null) {
                    throw new RuntimeException("Invalid point compression");
                }
                // If the computed y's low bit differs from the requested parity, the other root,
                // prime minus y, is used instead.
                if (y.toBigInteger().testBit(0) == (parity == 1)) {
                    point = new EcPointCodec(this, x, y, true);
                } else {
                    point = new EcPointCodec(this, x, new FieldElementImpl(prime, prime.subtract(y.toBigInteger())), true);
                }
                break;

            default:
                throw new RuntimeException((new StringBuffer()).append("Invalid point encoding 0x").append(Integer.toString(data[0], 16)).toString());
        }
        return ((EcPoint) (point));
    }

    public EcPoint getInfinity() {
        return infinity;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PrimeFieldCurve)) {
            return false;
        } else {
            PrimeFieldCurve o = (PrimeFieldCurve) other;
            return prime.equals(o.prime) && a.equals(o.a) && b.equals(o.b);
        }
    }

    public int hashCode() {
        return a.hashCode() ^ b.hashCode() ^ prime.hashCode();
    }
}
