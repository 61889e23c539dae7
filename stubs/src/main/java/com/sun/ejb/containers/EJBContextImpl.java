// Stand-in for GlassFish's com.sun.ejb.containers.EJBContextImpl: a bean instance and its container, as far as
// the containers' processors use it (getEJB).
package com.sun.ejb.containers;

public class EJBContextImpl {

  private final Object ejb;
  private final BaseContainer container;

  public EJBContextImpl(Object ejb, BaseContainer container) {
    this.ejb = ejb;
    this.container = container;
  }

  public Object getEJB() {
    return ejb;
  }
}
