// Stand-in for GlassFish's com.sun.ejb.containers.StatelessSessionContainer: createStatelessEJB, which
// StatelessSessionContainerCBP patches, and a pool of one bean context handed out per invocation.
package com.sun.ejb.containers;

import com.sun.ejb.EjbInvocation;
import com.sun.enterprise.deployment.EjbDescriptor;

public class StatelessSessionContainer extends BaseContainer {

  private EJBContextImpl pooled;

  public StatelessSessionContainer(EjbDescriptor desc, ClassLoader loader) throws Exception {
    super(desc, loader);
  }

  protected EJBContextImpl createStatelessEJB() throws Exception {
    EJBContextImpl context = new EJBContextImpl(ejbClass.newInstance(), this);
    injectEjbInstance(context);
    return context;
  }

  public synchronized EJBContextImpl _getContext(EjbInvocation inv) throws Exception {
    if (pooled == null)
      pooled = createStatelessEJB();
    return pooled;
  }
}
