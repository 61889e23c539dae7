package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * Keeps the servlet contexts of the integrated containers and the web resources that replace
 * the deployed ones.
 */
public interface ServletIntegration {

  /**
   * Registers a started servlet context.
   */
  void registerServletContext(RebelServletContext context);

  /**
   * Forgets a stopped servlet context and its web resources.
   */
  void unregisterServletContext(RebelServletContext context);

  /**
   * Adds a directory or jar whose contents replace the deployed web resources of the context.
   */
  void registerAdditionalWebResources(RebelServletContext context, URL url);

  /**
   * Tells whether the context has any replacing web resources.
   */
  boolean hasReplacedResources(RebelServletContext context);

  /**
   * Tells whether the context relative path is served from a replacing location.
   */
  boolean isResourceReplaced(RebelServletContext context, String path);

  /**
   * Returns the file path of a replaced resource, or <code>null</code> if it has none.
   */
  String getRealPath(RebelServletContext context, String path);

  /**
   * Returns the URL of a replaced resource, or <code>null</code> if it is not replaced.
   */
  URL getResource(RebelServletContext context, String path);

  /**
   * Returns the replaced file path when there is one, otherwise the context's own real path.
   */
  String getTransparentRealPath(RebelServletContext context, String path);
}
