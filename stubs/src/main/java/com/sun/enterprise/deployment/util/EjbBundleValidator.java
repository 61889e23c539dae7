// Stand-in for GlassFish's com.sun.enterprise.deployment.util.EjbBundleValidator, which
// EjbBundleDescriptorCBP's jrReinitialize runs over a reread bundle: every EJB must name its class.
package com.sun.enterprise.deployment.util;

import java.util.Iterator;

import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.EjbDescriptor;

public class EjbBundleValidator {

  public void accept(EjbBundleDescriptor bundle) {
    for (Iterator it = bundle.getEjbs().iterator(); it.hasNext();) {
      if (((EjbDescriptor) it.next()).getEjbClassName() == null)
        throw new IllegalStateException("an EJB without a class in " + bundle);
    }
  }
}
