// Stand-in for GlassFish's com.sun.ejb.containers.BaseContainer (the EJB container base class; the real one
// runs only inside a started server): only the members that BaseContainerCBP patches or its inserted code
// uses. A container of one bean class: its invocation info maps the bean's public methods, an invocation
// is authorized when its method is mapped and calls the method on the bean instance.
package com.sun.ejb.containers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.glassfish.ejb.security.application.EJBSecurityManager;

import com.sun.ejb.EjbInvocation;
import com.sun.ejb.containers.util.MethodMap;
import com.sun.enterprise.deployment.EjbDescriptor;

public abstract class BaseContainer {

  protected static final Logger _logger = Logger.getLogger("javax.enterprise.system.container.ejb");

  protected EjbDescriptor ejbDescriptor;
  protected ClassLoader loader;
  protected Class ejbClass;
  protected Class remoteIntf, homeIntf, localIntf, localHomeIntf;
  protected Class remoteBusinessHomeIntf, localBusinessHomeIntf;
  protected Map remoteBusinessIntfInfo = new HashMap();
  protected Set localBusinessIntfs = new HashSet();
  protected Map invocationInfoMap = new HashMap();
  protected MethodMap proxyInvocationInfoMap;
  protected EJBSecurityManager securityManager;

  protected BaseContainer(EjbDescriptor desc, ClassLoader loader) throws Exception {
    this.ejbDescriptor = desc;
    this.loader = loader;
    this.ejbClass = loader.loadClass(desc.getEjbClassName());
    this.securityManager = new EJBSecurityManager(desc);
    initializeInvocationInfo();
  }

  protected void initializeInvocationInfo() {
    invocationInfoMap.clear();
    Method[] methods = ejbClass.getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getDeclaringClass() != Object.class)
        invocationInfoMap.put(methods[i], methods[i].getName());
    }
    proxyInvocationInfoMap = new MethodMap(invocationInfoMap);
  }

  public boolean authorize(EjbInvocation inv) {
    return proxyInvocationInfoMap.get(inv.method) != null;
  }

  protected void setupEnvironment() {
    // the stand-in has no naming environment
  }

  protected void injectEjbInstance(EJBContextImpl context) throws Exception {
    // the stand-in's beans declare no injected resources
  }

  public Object intercept(EjbInvocation inv) throws Throwable {
    return invokeBeanMethod(inv);
  }

  public Object invokeBeanMethod(EjbInvocation inv) throws Throwable {
    if (!authorize(inv))
      throw new SecurityException("not authorized: " + inv.method);
    return invokeTargetBeanMethod(inv.method, inv, inv.ejb, inv.methodParams);
  }

  protected Object invokeTargetBeanMethod(Method beanClassMethod, EjbInvocation inv, Object target, Object[] params) throws Throwable {
    return beanClassMethod.invoke(target, params);
  }
}
