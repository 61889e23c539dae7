/*
 * Lets agent code read a patched Felix bundle's location and rebuild it.
 */
package org.zeroturnaround.javarebel.felix;

public interface JrBundle {
	String jrGetLocation();

	void jrUpdate();
}
