/*
 * Exposes a list of fragments whose element type is left unspecified.
 */
package org.zeroturnaround.javarebel.jetty.servlet;

import java.util.List;

public interface JrMetaData {
	public List<?> getFragments();
}
