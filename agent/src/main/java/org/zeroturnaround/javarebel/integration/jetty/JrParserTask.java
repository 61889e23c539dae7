/*
 * Interface for setting a collection of rebel parser tasks and a flag for skipping the original
 * resource.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import java.util.Collection;

public interface JrParserTask {
	public void setRebelParserTasks(Collection rebelParserTasks);
	public void setSkipOriginalResource(boolean skip);
}
