/*
 * Gives the reloader a unit's parent and name for the top-most lookup.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import org.jboss.as.server.deployment.DeploymentUnit;

public interface JrDeploymentUnit extends JrAttachable {
  DeploymentUnit getParent();
  String getName();
}
