/*
 * Contract for state that is cleared before deployment processors are re-run on reload.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

public interface JrStateCleaner {
  void clean();
}
