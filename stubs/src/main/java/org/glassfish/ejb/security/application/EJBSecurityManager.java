// Stand-in for GlassFish 3's org.glassfish.ejb.security.application.EJBSecurityManager: the policy context id
// of a bean and initialize, which BaseContainerCBP's jrReinitMetadata calls after a reload.
package org.glassfish.ejb.security.application;

import com.sun.enterprise.deployment.EjbDescriptor;

public class EJBSecurityManager {

  private final EjbDescriptor desc;
  private String contextId;

  public EJBSecurityManager(EjbDescriptor desc) {
    this.desc = desc;
    initialize();
  }

  public static String getContextID(EjbDescriptor desc) {
    return desc.getEjbBundleDescriptor().getClass().getName() + "/" + desc.getEjbClassName();
  }

  private void initialize() {
    contextId = getContextID(desc);
  }
}
