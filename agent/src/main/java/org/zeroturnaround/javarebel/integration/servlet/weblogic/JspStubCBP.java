/*
 * Instruments a WebLogic JSP stub so that it keeps its class loader across changes. If the stub
 * has getNewClassLoader, that method registers the stub's className with ReinitClassReloadListener
 * and returns the current loader. Otherwise getClassLoader is wrapped to cache its first non-null
 * result in an added field. In both cases, isJSPClassStale is extended to force a reloader check
 * whenever it reports the class stale.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This plugin changes getNewClassLoader() call in
 * JSP stub verification code.
 */
public class JspStubCBP extends JavassistClassBytecodeProcessor {

  // Without a getNewClassLoader method we must save and reuse
  // the old classloader instance for as long as possible.
  private static final String CLASS_LOADER_FIELD_NAME = "__rebel_cl";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source refer to ReloaderFactory without a package prefix.
    cp.importPackage("org.zeroturnaround.javarebel");

    if (hasGetNewClassLoader(ctClass)) {
      cp.importPackage("org.zeroturnaround.javarebel.integration.servlet.util");

      // The injected body relies on a className field and a getClassLoader method existing in the
      // instrumented stub.
      ctClass.getDeclaredMethod("getNewClassLoader").setBody(
          "{" +
          /**/"  ReinitClassReloadListener.addClass(className);" +
          /**/"  return getClassLoader();" +
          "}");
    } else {
      // No getNewClassLoader method
      preserveClassLoader(ctClass);
    }

    // Add reloader force check.
    ctClass.getDeclaredMethod("isJSPClassStale").insertAfter(
        "if ($_) {" +
        /**/"  ReloaderFactory.getInstance().forceCheck();" +
        "}");
  }

  private boolean hasGetNewClassLoader(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("getNewClassLoader");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Keeps the original getClassLoader under the name _getClassLoader and rewrites getClassLoader
   * to call it at most until it returns a non-null value.
   */
  private void preserveClassLoader(CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make(
        "private weblogic.servlet.jsp.JspClassLoader " + CLASS_LOADER_FIELD_NAME + ";",
        ctClass
        ));
    CtMethod origMethod = ctClass.getDeclaredMethod("getClassLoader");
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "_getClassLoader", ctClass, null);
    ctClass.addMethod(copyMethod);
    // A null result is not cached, so the next call invokes _getClassLoader again.
    origMethod.setBody(
        "{" +
        /**/"  if (" + CLASS_LOADER_FIELD_NAME + " != null)" +
        /**/"    return " + CLASS_LOADER_FIELD_NAME + ";" +
        /**/"  weblogic.servlet.jsp.JspClassLoader result = _getClassLoader();" +
        /**/"  " + CLASS_LOADER_FIELD_NAME + " = result;" +
        /**/"  return result;" +
        "}");
  }

}
