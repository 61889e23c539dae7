package org.zeroturnaround.javarebel.integration.hibernate5;

/**
 * A second-level cache entry of an entity; it expires when the entity class is reloaded. See
 * StandardCacheEntryImplCBP.
 */
public interface JrCacheEntry {
  void setExpired();

  boolean isExpired();
}
