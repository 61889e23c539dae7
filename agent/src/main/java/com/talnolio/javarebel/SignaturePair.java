/*
 * Holds two ASN.1 integers taken, in order, from the first two elements of a sequence.
 * toPrimitive() rebuilds a two-element sequence in the same order.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * Pair of ASN.1 integers read from and written as a sequence.
 */
public class SignaturePair extends AbstractKey {

    IntegerValue signatureR;
    IntegerValue signatureS;

    public SignaturePair(Asn1Sequence el) {
        Enumeration enumeration = el.getObjects();
        // A non-IntegerValue element fails the cast with ClassCastException; elements after the
        // second are ignored.
        signatureR = (IntegerValue) enumeration.nextElement();
        signatureS = (IntegerValue) enumeration.nextElement();
    }

    public BigInteger getFirstValue() {
        return signatureR.getBigValue();
    }

    public BigInteger getSecondValue() {
        return signatureS.getBigValue();
    }

    public AsnPrimitive toPrimitive() {
        ElementVector v = new ElementVector();
        v.add(signatureR);
        v.add(signatureS);
        return new SequenceObject(v);
    }
}
