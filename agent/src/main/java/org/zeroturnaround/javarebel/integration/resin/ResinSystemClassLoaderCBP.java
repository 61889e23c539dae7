/*
 * Patches the system class loader so that loading it marks the patch as active, and so that
 * classes reaching loadClassImpl can be served by the reload integration.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches the SystemClassLoader for replacing newly added classes.
 */
public class ResinSystemClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source refer to IntegrationFactory and ResinPatchHelper by
    // their short names.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");
    
    // set the resin integration as ready
    ctClass.makeClassInitializer().insertAfter("ResinPatchHelper.setEnabled();");
    
    // Resin can load newly added classes through the SystemClassLoader
    // if loadClassImpl is called
    try {
      // When the loader has no loadClassImpl, the NotFoundException is ignored and only the enable
      // flag is patched in.
      CtMethod m = ctClass.getDeclaredMethod("loadClassImpl");
      // Uses the same guard as the dynamic loader: under the loader's lock, an already defined
      // class is returned first, then a reloadable one. A null result lets the original body run.
      m.insertBefore("{ synchronized ($0) {" +
              "    Class result =" +
              "      findLoadedClass($1);" +
              "    if (result != null)" +
              "      return result;" +
              "    result =" +
              "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
              "    if (result != null)" +
              "      return result;" +
              "}}");
    } catch (NotFoundException ex) {
    }
  }
}
