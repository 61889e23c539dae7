// Stand-in for the GlassFish ORB's com.sun.corba.ee.spi.presentation.rmi.PresentationManager: only its ClassData,
// whose name translator StubFactoryCodegenImplCBP's inserted code asks for the stub's interfaces.
package com.sun.corba.ee.spi.presentation.rmi;

import com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl;

public interface PresentationManager {

  interface ClassData {
    IDLNameTranslatorImpl getIDLNameTranslator();
  }
}
