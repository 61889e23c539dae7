package org.hibernate;

import org.hibernate.boot.spi.MetadataImplementor;

/**
 * Entity manager factory that can be reconfigured
 * with new metadata to support hot reloading
 */

public interface ReloadableEntityManagerFactory {

	/**
	 * Reconfigures this factory with the given new metadata.
	 */
	void jrReconfigure(MetadataImplementor metadata);

	/**
	 * Returns the metadata this factory holds.
	 */
	MetadataImplementor jrGetMetadata();
}
