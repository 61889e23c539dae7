package org.hibernate;

/**
 * JDBC connection access that takes the current connection provider of a rebuilt registry.
 */
public interface JrServiceUpdater {
	void __update(Object service);
}
