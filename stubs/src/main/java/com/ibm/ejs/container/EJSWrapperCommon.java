// Stand-in for WebSphere's com.ibm.ejs.container.EJSWrapperCommon: getLocalBusinessObject, which
// EJSWrapperCommonCBP patches, and the cache of business objects it drops; the business object handed out is
// the bean instance itself (the real one hands out a generated wrapper).
package com.ibm.ejs.container;

public class EJSWrapperCommon {

  private final Class beanClass;
  private final Object[] ivBusinessLocal = new Object[1];

  public EJSWrapperCommon(Class beanClass) {
    this.beanClass = beanClass;
  }

  public synchronized Object getLocalBusinessObject(int index) throws Exception {
    if (ivBusinessLocal[index] == null)
      ivBusinessLocal[index] = beanClass.newInstance();
    return ivBusinessLocal[index];
  }
}
