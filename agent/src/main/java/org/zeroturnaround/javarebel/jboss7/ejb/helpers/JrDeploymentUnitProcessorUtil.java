/*
 * Runs one processor's deploy step; both arguments are passed untyped.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public interface JrDeploymentUnitProcessorUtil {

  void invokeDeploy(Object unitProcessor, Object phaseContext) throws Exception;
}
