/*
 * Contract for an object that re-runs its injection, called after deployment processors are
 * re-run.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

public interface JrServletReinjector {
  void reinject();
}
