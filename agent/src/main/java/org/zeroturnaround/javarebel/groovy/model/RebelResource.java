/*
 * Declares get and set accessors for a resource's two string lists, includes and excludes.
 */
package org.zeroturnaround.javarebel.groovy.model;

import java.util.List;

public interface RebelResource {

	public List<String> getIncludes();

	public void setIncludes(List<String> includes);

	public List<String> getExcludes();

	public void setExcludes(List<String> excludes);
}
