/*
 * Applies the same JRebel hooks as the single-loader variant to SAP's multi-parent class loader.
 * It adds SapResourceSource and registers each constructed instance. JRebel gets first say in
 * loadClassLocal, which is required. The optional resource methods are looked up by name alone, so
 * the first declared overload with that name is patched. The added lookup methods read the
 * loader's resource field directly rather than going through the patched methods.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the SAP multi-parent class loader implement {@link SapResourceSource}, registers it
 * with JRebel and lets JRebel serve reloadable classes and replaced resources first.
 */
public class SapResourceMultiParentClassLoaderCBP extends JavassistClassBytecodeProcessor {
  private Logger log = LoggerFactory.getInstance();

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.sap");
    
    clazz.addInterface(cp.get((sapResourceSourceClass == null
        ? (sapResourceSourceClass = classForName("org.zeroturnaround.javarebel.integration.sap.SapResourceSource")) : sapResourceSourceClass)
        .getName()));

    CtConstructor[] constructors = clazz.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Runs after each constructor body, so the registered loader is fully built.
      constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new SapClassResourceSourceImpl((SapResourceSource) $0));");
    }

    CtMethod m = clazz.getDeclaredMethod("loadClassLocal");
    // Under the loader's lock, an already-defined class is returned, then a JRebel-reloadable one;
    // otherwise control falls into the original method.
    m.insertBefore("{" +
                 " synchronized ($0) {" +
                 "   Class result = " +
                 "     findLoadedClass($1);" +
                 "   if (result != null) " +
                 "     return result;" +
                 "   result = " + 
                 "      org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
                 "       .findReloadableClass($0, $1);" +
                 "   if (result != null)" +
                 "     return result;" +
                 "} }");

    try {
      // No parameter types are given here, so if the name is overloaded this patches whichever
      // declaration Javassist finds first.
      m = clazz.getDeclaredMethod("getResourceLocal");
      m.insertBefore("{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // NB, allow this
    }

    try {
      m = clazz.getDeclaredMethod("getResourceAsStreamLocal");
      m.insertBefore("{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return ResourceUtil.asInputStream(integration.findResource($0, $1));" +
          "}");
    } catch (NotFoundException e) {
      // NB, allow this
    }

    try {
      m = clazz.getDeclaredMethod("findResourcesLocal");
      // Here the resource name is the second parameter ($2); JRebel's results are added to
      // enumeration and the method returns early, skipping the original lookup.
      m.insertBefore("{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $2)) {" +
          "    enumeration.add(integration.findResources($0, $2));" +
          "    return;" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // NB, allow this
    }

    // Reads the resource field directly, so this path does not pass through the replaced-resource
    // check; a null URL gives null.
    clazz.addMethod(CtNewMethod
        .make("public Resource getRebelLocalResource(String resourcePath) {" +
            "  URL url = resource.getURL(resourcePath);" +
            "  if (url == null) return null;" +
            "  return ResourceUtil.asResource(url);" +
            "}", clazz));

    // Wraps each URL from resource.getURLs in the same order; an empty array gives an empty
    // result.
    clazz.addMethod(CtNewMethod
        .make("public Resource[] getRebelLocalResources(String resourcePath) { URL[] urls = resource.getURLs(resourcePath);\n Resource[] result = new Resource[urls.length];\n"
            + "    for (int i = 0; i < urls.length; i++) {\n" + "      result[i] = ResourceUtil.asResource(urls[i]);\n" + "    }\n" + "    return result;}",
            clazz));  
  }
  
  //--generated
  static Class sapResourceSourceClass;
  

  /**
   * The unchecked cast to T lets a checked exception escape without being declared.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T {
    throw (T) value;
  }

  /**
   * On failure a NoClassDefFoundError is thrown, with the ClassNotFoundException as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException value) {
      throw rethrow(new NoClassDefFoundError().initCause(value));
    }
  }
}
