/*
 * Instruments a web application class loader. It registers with the integration when start
 * finishes and tells the integration to reinitialize before repositories or jars are added. It
 * also serves reloadable classes and replaced resources ahead of its own finders, and has
 * findLoadedResource read through findResource. Registration uses a
 * FindResourceClassResourceSource wrapper, so the loader class does not itself implement
 * ClassResourceSource.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlassfishWebappClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    processStart(cp, ctClass);
    processReinit(cp, ctClass);
    processFinders(cp, ctClass);
  }

  private void processStart(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    CtMethod method = ctClass.getDeclaredMethod("start");
    method.insertAfter(
      "{ " +
      "  IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));" +
      "}"
    );
  }

  /**
   * Each hook is in its own try, so a missing overload skips only that hook. The call runs before
   * the original body adds the repository or jar.
   */
  private void processReinit(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      // cp.get resolves the parameter type names to select the exact overload.
      CtMethod method = ctClass.getDeclaredMethod("addRepository", cp.get(new String[] {
        "java.net.URL"
      }));
      method.insertBefore("{ IntegrationFactory.getInstance().reinitializeClassLoader($0); }");
    } catch (NotFoundException e) {
    }
    try {
      CtMethod method = ctClass.getDeclaredMethod("addRepository", cp.get(new String[] {
        "java.lang.String", "java.io.File"
      }));
      method.insertBefore("{ IntegrationFactory.getInstance().reinitializeClassLoader($0); }");
    } catch (NotFoundException e) {
    }
    try {
      // Only the first declared addJar overload is hooked.
      CtMethod method = ctClass.getDeclaredMethod("addJar");
      method.insertBefore("{ IntegrationFactory.getInstance().reinitializeClassLoader($0); }");
    } catch (NotFoundException e) {
    }
  }

  private void processFinders(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // findClass may be inherited. A null from both lookups runs the original body.
    method.insertBefore(
      "{ " +
      "synchronized ($0) { " +
      "  Class result = " +
      "    findLoadedClass($1);" +
      "  if (result != null) " +
      "    return result; " +
      "  result = " +
      "     IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "  if (result != null) " +
      "    return result;" +
      "}" +
      "}"
    );

    try {
      // Optional. A replaced name is answered by the integration, and other names reach the
      // original findResource.
      method = ctClass.getDeclaredMethod("findResource", cp.get(new String[] {
        String.class.getName()
      }));
      method.insertBefore(
        "{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1)) " +
        "    return integration.findResource($0, $1);" +
        "}"
      );
    } catch (NotFoundException e) {
    }
    try {
      // Same check for the enumeration of all resources with that name.
      method = ctClass.getDeclaredMethod("findResources", cp.get(new String[] {
        String.class.getName()
      }));
      method.insertBefore(
        "{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1))" +
        "    return integration.findResources($0, $1);" +
        "}"
      );
    } catch (NotFoundException e) {
    }
    method = ctClass.getDeclaredMethod("findLoadedResource");
    // Replaces the whole body, so the stream comes from findResource and a replaced resource is
    // read when that hook is present. A null URL or an IOException while opening gives null. Fails
    // with NotFoundException if the method is absent.
    method.setBody(
      "{ " +
      "  java.net.URL url = findResource($1);" +
      "  try {" +
      "    return url != null ? url.openStream() : null;" +
      "  } catch (java.io.IOException e) {" +
      "    return null;" +
      "  }" +
      "}"
    );
  }
}
