package org.springframework.beans;

/**
 * A properties loader that reads its locations again.
 */
public interface JrReloadablePropertiesLoader {

  void __reload();
}
