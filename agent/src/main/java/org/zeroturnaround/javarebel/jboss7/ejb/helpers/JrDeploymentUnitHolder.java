/*
 * Gets and sets the deployment unit that registerView reads its application from.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import org.jboss.as.server.deployment.DeploymentUnit;

public interface JrDeploymentUnitHolder {

  void set(DeploymentUnit value);

  DeploymentUnit getDeploymentUnit();

}
