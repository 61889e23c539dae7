package org.zeroturnaround.javarebel;

/**
 * An object holding a cache that must be cleared when classes are reloaded.
 *
 * @see Integration#addCacheCleaner(CacheCleaner)
 */
public interface CacheCleaner {

  void jrClearCache();

}
