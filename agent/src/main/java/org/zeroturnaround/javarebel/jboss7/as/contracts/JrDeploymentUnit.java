/*
 * Contract giving a deployment unit's parent and name, plus attachment removal from JrAttachable.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

import org.jboss.as.server.deployment.DeploymentUnit;

public interface JrDeploymentUnit extends JrAttachable {
  DeploymentUnit getParent();
  String getName();
}
