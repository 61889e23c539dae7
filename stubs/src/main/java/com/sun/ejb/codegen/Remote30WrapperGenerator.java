// Stand-in for GlassFish's com.sun.ejb.codegen.Remote30WrapperGenerator: only the constructor that
// EjbUtilsCBP's inserted code calls.
package com.sun.ejb.codegen;

public class Remote30WrapperGenerator {

  public Remote30WrapperGenerator(ClassLoader loader, String businessIntf, String remoteIntf) {
  }
}
