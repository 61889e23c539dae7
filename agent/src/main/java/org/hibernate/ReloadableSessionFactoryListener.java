package org.hibernate;

/**
 * Told after a reloadable session factory has been built again.
 */
public interface ReloadableSessionFactoryListener {
	void __afterSessionFactoryCreation();
}
