// Stand-in for GlassFish's com.sun.ejb.codegen.RemoteGenerator: only the constructor that EjbUtilsCBP's
// inserted code calls.
package com.sun.ejb.codegen;

public class RemoteGenerator {

  public RemoteGenerator(ClassLoader loader, String businessIntf) {
  }
}
