// Stand-in for GlassFish's com.sun.ejb.EJBUtils: the members that EjbUtilsCBP patches or calls. The names of
// the remote interface and wrapper generated for a business interface; loading them loads the generated
// classes from the application's class loader.
package com.sun.ejb;

public class EJBUtils {

  private EJBUtils() {
  }

  public static String getGeneratedRemoteIntfName(String businessIntf) {
    int dot = businessIntf.lastIndexOf('.');
    return businessIntf.substring(0, dot + 1) + "_" + businessIntf.substring(dot + 1) + "_Remote";
  }

  public static String getGeneratedRemoteWrapperName(String businessIntf) {
    int dot = businessIntf.lastIndexOf('.');
    return businessIntf.substring(0, dot + 1) + "_" + businessIntf.substring(dot + 1) + "_Wrapper";
  }

  public static void loadGeneratedRemoteBusinessClasses(ClassLoader appClassLoader, String businessInterfaceName) throws Exception {
    appClassLoader.loadClass(businessInterfaceName);
  }

  static Class generateAndLoad(Object generator, String actualClassName, ClassLoader loader, Class protectionDomainBase) throws Exception {
    return loader.loadClass(actualClassName);
  }
}
