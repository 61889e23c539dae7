/*
 * Holds key parameters as a NumericValue and encodes them as a fixed-length byte string; the
 * convenience constructors read raw key bytes from a KeySource and wrap them in one of two field
 * element types.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public class RsaKeyHolder extends AbstractKey {

    protected NumericValue parameters;
    private static FixedLengthEncoder codec = new FixedLengthEncoder();

    public RsaKeyHolder(NumericValue parameters) {
        this.parameters = parameters;
    }

    public RsaKeyHolder(BigInteger domainModulo, KeySource ks) {
        this(new FieldElementImpl(domainModulo, new BigInteger(1, ks.getKeyBytes()) /* wraps signed bytes into correct unsigned value */));
    }

    public RsaKeyHolder(int orderOfExtension, int commonBaseDegree, int a, int b, KeySource ks) {
        this(new GenericFieldElement(orderOfExtension, commonBaseDegree, a, b, new BigInteger(1, ks.getKeyBytes())));
    }

    public NumericValue getParameters() {
        return parameters;
    }

    /**
     * The codec chooses the byte length for these parameters, and the integer is written at
     * exactly that length before being wrapped.
     */
    public AsnPrimitive toEncodedKey() {
        int byteLength = codec.getByteLength(this.parameters);
        byte[] encoded = codec.toFixedBytes(this.parameters.toBigInteger(), byteLength);
        return new ByteArrayEncodable(encoded);
    }

}
