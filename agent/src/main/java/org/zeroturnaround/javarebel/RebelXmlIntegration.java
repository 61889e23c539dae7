package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

/**
 * Looks up the rebel.xml mappings that stand in for a deployed jar, directory or web root.
 */
public interface RebelXmlIntegration {

  /**
   * Returns the classpath sources mapped for the jar or directory, or <code>null</code> if none.
   */
  RebelSource[] getRebelClassPathSources(File file);

  /**
   * Returns the classpath sources mapped for the jar or directory URL, or <code>null</code> if none.
   */
  RebelSource[] getRebelClassPathSources(URL url);

  /**
   * Returns the web sources mapped for the web root URL, or <code>null</code> if none.
   */
  RebelSource[] getRebelWebSources(URL url);
}
