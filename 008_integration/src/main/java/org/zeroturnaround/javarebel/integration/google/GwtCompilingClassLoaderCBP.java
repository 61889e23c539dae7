/*
 * Rewrites a class loader with Javassist so it works with the reloading integration. The class
 * gains ClassResourceSource methods, registers itself through IntegrationFactory when each
 * constructor finishes, and asks the integration for a reloadable class before its own findClass
 * logic runs.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GwtCompilingClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    implementClassResourceSource(cp, ctClass);
    CtConstructor[] ccs = ctClass.getConstructors();
    for (int i = 0; i < ccs.length; i++) {
      // Runs on normal return of every constructor. The cast holds because
      // implementClassResourceSource has already made the class implement ClassResourceSource.
      ccs[i].insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);"
      );
    }
    CtMethod method = ctClass.getDeclaredMethod("findClass");
    // Returning from the inserted block skips the original findClass. An already loaded class is
    // tried first, then a reloadable one, and if both are null the original body runs.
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
  }

  private void implementClassResourceSource(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassResourceSource"));
    // Looks up the class file through the thread's context class loader, not this loader; for
    // example "a.b.C" becomes "a/b/C.class". Any Throwable is logged and yields null.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      "  try {" +
      "    ClassLoader cl = Thread.currentThread().getContextClassLoader();" +
      "    String name = className.replace('.', '/') + \".class\";" +
      "    URL url = cl.getResource(name);" +
      "    if (url != null)" +
      "      return ResourceUtil.asResource(url);" +
      "  } catch (Throwable t) {" +
      "    LoggerFactory.getInstance().error(t);" +
      "  }" +
      "  return null;" +
      "}",
      ctClass
    ));
    // Both local lookups report nothing for any name.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) { return null; }", ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) { return null; }", ctClass
    ));
  }
}
