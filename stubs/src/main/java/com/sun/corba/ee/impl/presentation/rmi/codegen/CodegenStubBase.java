// Stand-in for the GlassFish ORB's com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase: the class
// data and invocation handler of a stub and initialize, which CodegenStubBaseCBP's inserted code calls again
// when the stub class is reloaded.
package com.sun.corba.ee.impl.presentation.rmi.codegen;

import java.lang.reflect.InvocationHandler;

import com.sun.corba.ee.spi.presentation.rmi.PresentationManager;

public abstract class CodegenStubBase {

  protected PresentationManager.ClassData classData;
  protected InvocationHandler handler;

  public CodegenStubBase() {
  }

  public void initialize(PresentationManager.ClassData classData, InvocationHandler handler) {
    this.classData = classData;
    this.handler = handler;
  }
}
