/*
 * Holds one typed constant value plus a precomputed hash, so entries can be found by hash and then
 * compared field by field with matches(). Each setter sets the tag together with the value fields
 * and the hash that the tag uses.
 */
package com.talnolio.javarebel;

/**
 * Constant pool entry values.
 */
final class ConstantPoolEntry {

	int slot;

	int tag;

	int intValue;

	long longValue;

	String stringValue;

	String descriptor;

	String ownerName;

	int hash;

	ConstantPoolEntry next;

	ConstantPoolEntry() {
	}

	/**
	 * Copies every value field and the hash, but takes the new slot and leaves next null, so the
	 * copy starts unlinked.
	 */
	ConstantPoolEntry(int entryIdx, ConstantPoolEntry entry) {
		slot = entryIdx;
		tag = entry.tag;
		intValue = entry.intValue;
		longValue = entry.longValue;
		stringValue = entry.stringValue;
		descriptor = entry.descriptor;
		ownerName = entry.ownerName;
		hash = entry.hash;
	}

	void setInt(int intValue) {
		tag = 3;
		this.intValue = intValue;
		// Masking clears the sign bit, so the hash is never negative; e.g. setInt(-5) gives 3 + -5
		// = -2, which masks to 2147483646.
		hash = (tag + intValue) & 0x7FFFFFFF;
	}

	void setLong(long longValue) {
		tag = 5;
		this.longValue = longValue;
		hash = (tag + (int) longValue) & 0x7FFFFFFF;
	}

	void setFloat(float floatValue) {
		tag = 4;
		intValue = Float.floatToRawIntBits(floatValue);
		// The hash uses the truncated value while matches() compares raw bits, so 1.25f and 1.5f
		// share hash 5 but do not match.
		hash = (tag + (int) floatValue) & 0x7FFFFFFF;
	}

	void setDouble(double doubleValue) {
		tag = 6;
		longValue = Double.doubleToRawLongBits(doubleValue);
		hash = (tag + (int) doubleValue) & 0x7FFFFFFF;
	}

	void setValues(int tag, String stringValue, String descriptor, String ownerName) {
		this.tag = tag;
		this.stringValue = stringValue;
		this.descriptor = descriptor;
		this.ownerName = ownerName;
		switch (tag) {
			case 1:
			case 7:
			case 8:
			case 13:
				hash = (tag + stringValue.hashCode()) & 0x7FFFFFFF;
				break;
			case 12:
				hash = (tag + stringValue.hashCode()*descriptor.hashCode()) & 0x7FFFFFFF;
				break;
			default:
				// Any other tag needs all three strings non-null here.
				hash = (tag + stringValue.hashCode()*descriptor.hashCode()*ownerName.hashCode()) & 0x7FFFFFFF;
				break;
		}
	}

	boolean matches(ConstantPoolEntry cpe) {
		if (cpe.tag == tag) {
			switch (tag) {
				case 1:
				case 7:
				case 8:
				case 13:
					return cpe.stringValue.equals(stringValue);
				case 3:
				case 4:
					return cpe.intValue == intValue;
				case 5:
				case 6:
				case 15:
					return cpe.longValue == longValue;
				case 12:
					return cpe.stringValue.equals(stringValue) && cpe.descriptor.equals(descriptor);
				case 14:
					return cpe.intValue == intValue && cpe.stringValue.equals(stringValue);
				default:
					return cpe.stringValue.equals(stringValue) && cpe.descriptor.equals(descriptor) && cpe.ownerName.equals(ownerName);
			}
		}
		return false;
	}

}
