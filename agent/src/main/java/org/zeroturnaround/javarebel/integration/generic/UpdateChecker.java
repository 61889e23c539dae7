package org.zeroturnaround.javarebel.integration.generic;

/**
 * Decides whether something built from configuration must be built again.
 */
public interface UpdateChecker {
  /**
   * True when the sources the object was built from changed since the previous call.
   */
  boolean updated();
}
