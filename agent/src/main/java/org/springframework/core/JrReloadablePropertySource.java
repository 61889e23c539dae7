package org.springframework.core;

/**
 * A property source that reads its properties again when their file changed.
 */
public interface JrReloadablePropertySource {

  /**
   * @return true if the properties were read again
   */
  boolean jrReloadProps();
}
