/*
 * Base for ASN.1 values. fromBytes decodes a byte array into one of these values. Equality is
 * final here: after an identity check it converts the other object through
 * ComparableValue.toAsn1() and hands it to the subclass's valueEquals.
 */
package com.talnolio.javarebel;

import java.io.IOException;

/**
 * ASN.1 primitive value base class.
 */
public abstract class Asn1Primitive extends AsnPrimitive {

	public Asn1Primitive() {
	}

	public static Asn1Primitive fromBytes(byte[] octets) throws IOException {
		return (Asn1Primitive) new Asn1InputStream(octets).readObject();
	}

	public final boolean equals(Object obj) {
	    if (this == obj) {
	        return true;
	    }
		return (obj instanceof ComparableValue)
			&& valueEquals(((ComparableValue) obj).toAsn1());
	}

	public abstract int hashCode();

	abstract void encodeTo(ObjectWriter writer) throws IOException;

	abstract boolean valueEquals(AsnPrimitive obj);
}
