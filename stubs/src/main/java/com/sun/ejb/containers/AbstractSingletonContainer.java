// Stand-in for GlassFish's com.sun.ejb.containers.AbstractSingletonContainer: only createSingletonEJB, which
// AbstractSingletonContainerCBP patches.
package com.sun.ejb.containers;

import com.sun.enterprise.deployment.EjbDescriptor;

public abstract class AbstractSingletonContainer extends BaseContainer {

  protected AbstractSingletonContainer(EjbDescriptor desc, ClassLoader loader) throws Exception {
    super(desc, loader);
  }

  protected EJBContextImpl createSingletonEJB() throws Exception {
    EJBContextImpl context = new EJBContextImpl(ejbClass.newInstance(), this);
    // Injection does nothing here, since this stub's BaseContainer leaves injectEjbInstance empty;
    // GlassFish injects the bean's declared resources.
    injectEjbInstance(context);
    return context;
  }
}
