package org.zeroturnaround.javarebel;

/**
 * A servlet context known to the agent. The integrations add this interface to the container's
 * servlet context classes, so it only declares methods every servlet context already has.
 */
public interface RebelServletContext {

  /**
   * Returns the container's real path for the given context relative path, as
   * <code>javax.servlet.ServletContext.getRealPath</code> does.
   */
  String getRealPath(String path);
}
