/*
 * Contract for running a processor's deploy step on a phase context and for listing a deployment
 * unit's modules, both taking untyped objects.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

import java.util.Set;

public interface JrDeploymentUnitProcessorUtil {
    void invokeDeploy(Object processor, Object phaseContext) throws Exception;
    Set getAllDeploymentModules(Object deploymentUnit);
}
