package org.zeroturnaround.javarebel.hibernate;

/**
 * Builds the framework object (a session factory) again from its recorded configuration.
 */
public interface Builder {
  Object __buildTarget() throws Throwable;
}
