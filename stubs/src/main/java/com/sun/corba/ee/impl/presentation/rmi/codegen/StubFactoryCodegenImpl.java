// Stand-in for the GlassFish ORB's com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl:
// getStubClass (which StubFactoryCodegenImplCBP patches) takes the stub class from the cache under
// "CodegenStubClass" or creates it, here as a JDK proxy class of the translator's interfaces.
package com.sun.corba.ee.impl.presentation.rmi.codegen;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import com.sun.corba.ee.spi.presentation.rmi.PresentationManager;

public class StubFactoryCodegenImpl {

  protected final PresentationManager.ClassData classData;
  private final ClassLoader loader;
  private final Map cache = new HashMap();

  public StubFactoryCodegenImpl(PresentationManager.ClassData classData, ClassLoader loader) {
    this.classData = classData;
    this.loader = loader;
  }

  public synchronized Class getStubClass() {
    Class stubClass = (Class) cache.get("CodegenStubClass");
    if (stubClass == null) {
      stubClass = create();
      cache.put("CodegenStubClass", stubClass);
    }
    return stubClass;
  }

  private Class create() {
    return Proxy.getProxyClass(loader, classData.getIDLNameTranslator().getInterfaces());
  }
}
