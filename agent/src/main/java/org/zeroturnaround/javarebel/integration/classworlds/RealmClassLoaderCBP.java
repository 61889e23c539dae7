/*
 * Patches the realm class loader with Javassist in up to three places. Every constructor registers
 * the new loader with the integration once its body has run. loadClassDirect is given a prefix
 * that may return a class before the realm's own lookup. findResource, when the class declares
 * one, is given a prefix that returns replaced resources first.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Classic ClassWorlds RealmClassLoader: the loader is registered when built, and loadClassDirect
 * (the realm's own lookup) asks the integration for a reloadable class first.
 */
public class RealmClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports resolve the short names IntegrationFactory, Integration and
    // FindResourceClassResourceSource inside the source strings compiled below.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // insertAfter runs the registration only after the constructor body has finished, so the
      // loader is fully built when the integration first sees it.
      cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
    }

    CtMethod m = ctClass.getDeclaredMethod("loadClassDirect");
    // findLoadedClass is checked first, so a class this loader already defined is returned without
    // asking the integration; when both lookups give null, the original body runs.
    m.insertBefore(
        "{" +
        "  Class c = findLoadedClass($1);" +
        "  if (c == null)" +
        "    c = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (c != null)" +
        "    return c;" +
        "}");

    try {
      // getDeclaredMethod sees only methods this class declares itself, so a class without its own
      // findResource throws NotFoundException and is left unpatched.
      ctClass.getDeclaredMethod("findResource").insertBefore(
          "{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}");
    }
    catch (NotFoundException e) {
      // URLClassLoader's findResource is used as is
    }
  }
}
