package org.springframework.core;

/**
 * Implemented by patched singleton suppliers so a cached instance can be dropped on demand.
 */
public interface JrSingletonSupplier {
    /**
     * Clear cache of this singleton-object, making sure that
     * next get()-request will reload it.
     */
    public void clear();
}
