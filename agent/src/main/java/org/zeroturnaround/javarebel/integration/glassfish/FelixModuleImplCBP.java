/*
 * Instruments a module implementation in three steps. Names under the two constant package
 * prefixes are always boot-delegated, and the class becomes a ClassResourceSource whose lookups
 * use its local resource methods. Those local methods then let the integration supply replaced
 * resources. Replacement is keyed on the module's m_classLoader field rather than on the module
 * object itself.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixModuleImplCBP extends JavassistClassBytecodeProcessor {
  /**
   * Name prefixes forced to boot delegation, matched with startsWith on the requested name.
   */
  private static final String REBEL_ORG_PACKAGE = "org.zeroturnaround";
  private static final String REBEL_COM_PACKAGE = "com.talnolio";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    processBootDelegation(ctClass);

    addClassResourceSource(cp, ctClass);
    processResourceFinders(ctClass);
  }

  private void processBootDelegation(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getDeclaredMethod("shouldBootDelegate");
    // Returns true before the original check for a matching name, e.g. any name starting with
    // "org.zeroturnaround.". Other names reach the original logic.
    method.insertBefore(
        "{" +
        "  if ($1.startsWith(\"" + REBEL_ORG_PACKAGE + "\") " +
        "  || $1.startsWith(\"" + REBEL_COM_PACKAGE + "\"))" +
        "    return true;" +
        "}"
    );
  }

  private void addClassResourceSource(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassResourceSource"));
    // Delegates to ResourceUtil, passing this module as the ClassResourceSource.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      "  return ResourceUtil.getClassResource((ClassResourceSource) this, className);" +
      "}",
      ctClass
    ));
    // Goes through getResourceLocal, which processResourceFinders instruments, so replaced
    // resources are seen here too. Null means not found.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) {" +
      "  URL url = getResourceLocal(name);" +
      "  if (url == null)" +
      "    return null;" +
      "  return ResourceUtil.asResource(url);" +
      "}",
      ctClass
    ));
    // Returns null when there is no enumeration or no URL array. Otherwise it returns one Resource
    // per URL at the same index.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {" +
      "  Enumeration en = getResourcesLocal(name);" +
      "  if (en == null)" +
      "    return null;" +
      "  URL[] urls = ResourceUtil.toURLs(en);" +
      "  if (urls == null)" +
      "    return null;" +
      "  Resource[] result = new Resource[urls.length];" +
      "  for (int i = 0; i < urls.length; i++)" +
      "    result[i] = ResourceUtil.asResource(urls[i]);" +
      "  return result;" +
      "}",
      ctClass
    ));
  }

  private void processResourceFinders(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getDeclaredMethod("getResourceLocal");
    // A replaced name returns the integration's URL before the module's own local search. Other
    // names continue into the original method.
    method.insertBefore(
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced(m_classLoader, $1)) " +
      "    return integration.findResource(m_classLoader, $1);" +
      "}"
    );
    method = ctClass.getDeclaredMethod("getResourcesLocal");
    method.insertBefore(
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced(m_classLoader, $1))" +
      "    return integration.findResources(m_classLoader, $1);" +
      "}"
    );
  }
}
