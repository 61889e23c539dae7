/*
 * Contract for a module whose class loader metadata can be refreshed, done before each reload
 * check.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

public interface JrModule{
  void refreshClassLoaderMetadata();
}
