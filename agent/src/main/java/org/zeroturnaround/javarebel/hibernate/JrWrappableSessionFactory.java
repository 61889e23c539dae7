package org.zeroturnaround.javarebel.hibernate;

/**
 * A session factory that can be tied to the builder that made it; returns the factory to use.
 */
public interface JrWrappableSessionFactory {
  Object wrap(WatchableBuilder builder);
}
