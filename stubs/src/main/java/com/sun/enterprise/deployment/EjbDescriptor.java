// Stand-in for GlassFish's com.sun.enterprise.deployment.EjbDescriptor: the bean class name and the bundle
// of a bean, as far as the container and BaseContainerCBP use them.
package com.sun.enterprise.deployment;

public class EjbDescriptor {

  private final String ejbClassName;
  private final EjbBundleDescriptor bundle;

  public EjbDescriptor(String ejbClassName, EjbBundleDescriptor bundle) {
    this.ejbClassName = ejbClassName;
    this.bundle = bundle;
    bundle.getEjbs().add(this);
  }

  public String getEjbClassName() {
    return ejbClassName;
  }

  public EjbBundleDescriptor getEjbBundleDescriptor() {
    return bundle;
  }
}
