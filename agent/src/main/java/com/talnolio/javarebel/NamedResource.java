package com.talnolio.javarebel;

/**
 * A ResourceBase subclass for named resources.
 */
class NamedResource extends ResourceBase {

	final String name;

	final byte[] data;

	/**
	 * The array is stored without copying, so later changes to the caller's array show here.
	 */
	NamedResource(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}
}
