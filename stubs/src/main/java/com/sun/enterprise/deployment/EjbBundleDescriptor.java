// Stand-in for GlassFish's com.sun.enterprise.deployment.EjbBundleDescriptor: the EJBs of a module and the
// validator visit, as far as EjbBundleDescriptorCBP and BaseContainerCBP use them.
package com.sun.enterprise.deployment;

import java.util.HashSet;
import java.util.Set;

import com.sun.enterprise.deployment.util.EjbBundleValidator;

public class EjbBundleDescriptor extends BundleDescriptor {

  private final Set ejbs = new HashSet();

  public Set getEjbs() {
    return ejbs;
  }

  public void visit(EjbBundleValidator validator) {
    validator.accept(this);
  }
}
