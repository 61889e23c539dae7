package org.zeroturnaround.javarebel.util;

/**
 * Finds the version of a framework in use.
 */
public interface FrameworkVersion {

  /**
   * @return the version, or null if it cannot be told
   */
  String getVersion();
}
