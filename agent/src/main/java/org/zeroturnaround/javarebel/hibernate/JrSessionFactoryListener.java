package org.zeroturnaround.javarebel.hibernate;

/**
 * Told after a reloaded session factory has been built.
 */
public interface JrSessionFactoryListener {
  void __afterSessionFactoryCreation();
}
