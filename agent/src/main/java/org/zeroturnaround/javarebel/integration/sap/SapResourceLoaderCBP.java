/*
 * Rewrites an SAP resource loader class so JRebel is asked first for classes and resources. The
 * class is made to implement SapResourceSource, and every declared constructor registers the new
 * instance with JRebel at its end. loadLocalClass is required. The three resource methods, each
 * taking one String, are patched only if present; when JRebel reports a resource replaced, they
 * return JRebel's answer. Two added methods expose the loader's own resources as JRebel Resource
 * objects.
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
 * Makes the SAP resource loader implement {@link SapResourceSource}, registers it with
 * JRebel and lets JRebel serve reloadable classes and replaced resources first.
 */
public class SapResourceLoaderCBP extends JavassistClassBytecodeProcessor {
  private Logger log = LoggerFactory.getInstance();

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // These imports let the injected source below use short names such as IntegrationFactory, URL,
    // Resource and ResourceUtil.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.sap");
    
    // The Class object is looked up once and cached in a static field; only its name is used, to
    // fetch the CtClass from the pool.
    clazz.addInterface(cp.get((sapResourceSourceClass == null
        ? (sapResourceSourceClass = classForName("org.zeroturnaround.javarebel.integration.sap.SapResourceSource")) : sapResourceSourceClass)
        .getName()));

    CtConstructor[] constructors = clazz.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // insertAfter runs after the constructor body, so the loader is fully initialised when
      // registered.
      constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new SapClassResourceSourceImpl((SapResourceSource) $0));");
    }

    // No try here: if loadLocalClass is absent, NotFoundException fails the whole processing.
    CtMethod m = clazz.getDeclaredMethod("loadLocalClass");
    // Under the loader's lock, an already-defined class wins, then JRebel's reloadable version; if
    // both are null, the original body runs unchanged.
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
      // The method is looked up by exact signature (a single String); if it is absent, that hook
      // is simply skipped.
      m = clazz.getDeclaredMethod("getLocalResource", cp.get(new String[] { stringClass == null ? (stringClass = classForName("java.lang.String"))
          .getName() : stringClass.getName() }));
      m.insertBefore("{" +
      		"  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      		"  if (integration.isResourceReplaced($0, $1))" +
      		"    return integration.findResource($0, $1);" +
      		"}");
    } catch (NotFoundException e) {
      // NB, allow this
    }

    try {
      m = clazz.getDeclaredMethod("getLocalResourceAsStream", cp.get(new String[] { stringClass == null ? (stringClass = classForName("java.lang.String"))
          .getName() : stringClass.getName() }));
      // JRebel's URL for a replaced resource is turned into a stream, keeping the method's stream
      // return type.
      m.insertBefore("{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return ResourceUtil.asInputStream(integration.findResource($0, $1));" +
          "}");
    } catch (NotFoundException e) {
      // NB, allow this
    }

    try {
      m = clazz.getDeclaredMethod("findLocalResources", cp.get(new String[] { stringClass == null ? (stringClass = classForName("java.lang.String"))
          .getName() : stringClass.getName() }));
      m.insertBefore("{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResources($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // NB, allow this
    }

    // This calls the already-patched getLocalResource, so a replaced resource is answered by
    // JRebel; a null URL gives null rather than an empty Resource.
    clazz.addMethod(CtNewMethod
        .make("public Resource getRebelLocalResource(String resourcePath) {" +
            "  URL url = getLocalResource(resourcePath);" +
            "  if (url == null) return null;" +
            "  return ResourceUtil.asResource(url);" +
            "}", clazz));

    // findLocalResources' result is turned into a URL array, and the Resource array has the same
    // length and order.
    clazz.addMethod(CtNewMethod
        .make("public Resource[] getRebelLocalResources(String resourcePath) { URL[] urls = ResourceUtil.toURLs(findLocalResources(resourcePath));\n Resource[] result = new Resource[urls.length];\n"
            + "    for (int i = 0; i < urls.length; i++) {\n" + "      result[i] = ResourceUtil.asResource(urls[i]);\n" + "    }\n" + "    return result;}",
            clazz)); 
  }
  
  //--generated
  static Class sapResourceSourceClass;
  
  /**
   * Cached like sapResourceSourceClass; it is filled on the first signature lookup and reused by
   * the two that follow.
   */
  static Class stringClass;

  /**
   * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws clause.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T {
    throw (T) value;
  }

  /**
   * A ClassNotFoundException becomes a NoClassDefFoundError with the original as its cause; "throw
   * rethrow(...)" tells the compiler the method ends there.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException value) {
      throw rethrow(new NoClassDefFoundError().initCause(value));
    }
  }
}
