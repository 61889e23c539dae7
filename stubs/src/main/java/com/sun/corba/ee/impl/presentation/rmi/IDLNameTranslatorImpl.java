// Stand-in for the GlassFish ORB's com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl: the
// interfaces of a remote type and the name translation built from their methods, which IDLNameTranslatorImplCBP
// builds again when one of them is reloaded.
package com.sun.corba.ee.impl.presentation.rmi;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class IDLNameTranslatorImpl {

  private final Class[] interfaces;
  private Map methodToIDLName;

  public IDLNameTranslatorImpl(Class[] interfaces) {
    this.interfaces = interfaces;
    buildNameTranslation();
  }

  public Class[] getInterfaces() {
    return interfaces;
  }

  private void buildNameTranslation() {
    Map names = new HashMap();
    for (int i = 0; i < interfaces.length; i++) {
      Method[] methods = interfaces[i].getMethods();
      for (int j = 0; j < methods.length; j++)
        names.put(methods[j], methods[j].getName());
    }
    methodToIDLName = names;
  }
}
