/*
 * The ASN.1 NULL value. Every instance equals any other NullValue and all share hash -1, which
 * keeps hashCode consistent with that equality.
 */
package com.talnolio.javarebel;

import java.io.IOException;

/**
 * NULL ASN.1 primitive.
 */
public abstract class NullValue extends Asn1Primitive {

    public NullValue() {
    }

    public int hashCode() {
        return -1;
    }

    boolean valueEquals(AsnPrimitive other) {
        return other instanceof NullValue;
    }

    abstract void encodeTo(ObjectWriter out) throws IOException;

    public String toString() {
        return "NULL";
    }
}
