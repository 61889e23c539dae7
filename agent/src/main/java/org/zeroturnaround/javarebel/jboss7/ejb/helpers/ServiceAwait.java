/*
 * Blocks until the given service controller has started.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public interface ServiceAwait {

  public void jrWaitFor(Object serviceController);

}
