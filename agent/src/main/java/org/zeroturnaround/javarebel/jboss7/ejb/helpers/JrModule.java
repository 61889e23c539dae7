/*
 * Lets the reloader ask a module to refresh its class loader metadata.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public interface JrModule {
  public void refreshClassLoaderMetadata();
}
