/*
 * Declares setters for a task collection and a flag for skipping the original resource.
 */
package org.zeroturnaround.javarebel.jetty.servlet;

import java.util.Collection;

public interface JrParserTask {
	public void setRebelParserTasks(Collection<?> tasks);
	public void setSkipOriginalResource(boolean skip);
}
