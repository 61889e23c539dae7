/*
 * Clears state held by a registered EE module description.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public interface JrStateCleaner {
  void clean();
}
