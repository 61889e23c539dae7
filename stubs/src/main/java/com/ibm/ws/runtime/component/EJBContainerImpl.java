// Stand-in for WebSphere's com.ibm.ws.runtime.component.EJBContainerImpl: initializeDeferredEJB, which
// EJBContainerImplCBP patches. A bean whose start was deferred is set up on first use from its deployment
// data (the wccm model, here the bean class name), which is then released.
package com.ibm.ws.runtime.component;

import com.ibm.ejs.container.EJSWrapperCommon;

public class EJBContainerImpl {

  public String wccm;
  private final ClassLoader loader;

  public EJBContainerImpl(String wccm, ClassLoader loader) {
    this.wccm = wccm;
    this.loader = loader;
  }

  public synchronized EJSWrapperCommon initializeDeferredEJB() throws Exception {
    EJSWrapperCommon wrappers = new EJSWrapperCommon(loader.loadClass(wccm));
    wccm = null;
    return wrappers;
  }
}
