package org.springframework.beans;

/**
 * A component scan that can be run again to find new and changed classes.
 */
public interface JrComponentScanner {

  void scan();

  /**
   * What the scan covers (base packages and filters); scanners with equal specs scan the same classes.
   */
  Object getSpec();
}
