// Stand-in for GlassFish's com.sun.ejb.containers.StatefulSessionContainer: only createBeanInstance, which
// StatefulSessionContainerCBP patches.
package com.sun.ejb.containers;

import com.sun.enterprise.deployment.EjbDescriptor;

public class StatefulSessionContainer extends BaseContainer {

  public StatefulSessionContainer(EjbDescriptor desc, ClassLoader loader) throws Exception {
    super(desc, loader);
  }

  protected EJBContextImpl createBeanInstance() throws Exception {
    EJBContextImpl context = new EJBContextImpl(ejbClass.newInstance(), this);
    // As in the singleton stub, injection here is an empty call, unlike GlassFish, which injects
    // declared resources.
    injectEjbInstance(context);
    return context;
  }
}
