/*
 * Rewrites the ActionServlet class at load time. Each servlet instance gets its own reloader, the
 * config files it parses are registered with that reloader, and the reloader checks for changes
 * before each request. A declared reload method marks Struts 1.0. That version gets a
 * Struts10Reloader, and its config path is registered at the end of init. Other versions get a
 * StrutsReloader and register files through whichever parseModuleConfigFile overloads exist. Both
 * paths add the field first, because the inserted code refers to it.
 */
package org.zeroturnaround.javarebel.integration.struts.CBP;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ActionServletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source use the names StrutsReloader and Struts10Reloader without their
    // package.
    cp.importPackage("org.zeroturnaround.javarebel.integration.struts");
    boolean isStruts10 = false;
    try {
      // getDeclaredMethod throws NotFoundException when the class itself declares no reload
      // method, which leaves isStruts10 false.
      ctClass.getDeclaredMethod("reload");
      isStruts10 = true;
    } catch (NotFoundException e) {
      // do nothing
    }

    if (isStruts10) {
      processStruts10(cp, cl, ctClass);
    } else {
      processStruts(cp, cl, ctClass);
    }
  }

  private void processStruts10(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    final CtField f = new CtField(cp.get((struts10ReloaderClassRef == null ? (struts10ReloaderClassRef = loadClass("org.zeroturnaround.javarebel.integration.struts.Struts10Reloader")) : struts10ReloaderClassRef).getName()),
        "strutsReloader",
        ctClass);
    ctClass.addField(f);
    final CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // insertAfter runs once the constructor body has finished. $0 is the servlet being built, so
      // every constructor leaves the field set.
      constructor.insertAfter("strutsReloader = new Struts10Reloader($0);");
    }
    patchProcess(ctClass);
    CtMethod init = ctClass.getDeclaredMethod("init");
    // This code is added at the end of init, so it reads the servlet's config field after init has
    // run. Nothing catches NotFoundException here, so a class without init makes processing fail.
    init.insertAfter("strutsReloader.addConfigFileByPath(getServletContext(), config);");
  }

  private void processStruts(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    final CtField f = new CtField(cp.get((strutsReloaderClassRef == null ? (strutsReloaderClassRef = loadClass("org.zeroturnaround.javarebel.integration.struts.StrutsReloader")) : strutsReloaderClassRef).getName()), "strutsReloader", ctClass);
    ctClass.addField(f);
    final CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      constructor.insertAfter("strutsReloader = new StrutsReloader($0);");
    }
    patchProcess(ctClass);
    // Each of the three overload patches swallows NotFoundException, so any overload may be
    // absent. Files are registered through whichever signatures the class declares.
    patchStruts11ParseModuleConfigFile(ctClass, cp);
    patchParseModuleConfigFileString(ctClass, cp);
    patchParseModuleConfigFileUrl(ctClass, cp);
  }

  private void patchProcess(CtClass ctClass) throws Exception {
    CtMethod processMethod = ctClass.getDeclaredMethod("process");
    // Inserted at the start of process, so a changed file is reloaded before the request is
    // handled. Unlike the parse patches, a missing process method is not caught.
    processMethod.insertBefore("strutsReloader.reload();");
  }

  private void patchStruts11ParseModuleConfigFile(CtClass ctClass, ClassPool cp) throws Exception {
    try {
      CtMethod parseModuleConfigFileMethod = ctClass.getDeclaredMethod("parseModuleConfigFile", cp.get(new String[]{(stringClassRef == null ? (stringClassRef = loadClass("java.lang.String")) : stringClassRef).getName(),
      (stringClassRef == null ? (stringClassRef = loadClass("java.lang.String")) : stringClassRef).getName(),
      "org.apache.struts.config.ModuleConfig",
      "org.apache.commons.digester.Digester",
      (stringClassRef == null ? (stringClassRef = loadClass("java.lang.String")) : stringClassRef).getName()}));
      // $5 is the fifth parameter, the last String in the signature. It is registered as a context
      // path before parsing starts.
      parseModuleConfigFileMethod.insertBefore("strutsReloader.addConfigFileByPath(getServletContext(), $5);");
    } catch (NotFoundException e) {
      // nothing to do
    }

  }

  private void patchParseModuleConfigFileString(CtClass ctClass, ClassPool cp) throws Exception {
    CtClass digesterClass = cp.get("org.apache.commons.digester.Digester");
    CtClass stringClass = cp.get("java.lang.String");
    CtClass[] argTypes = new CtClass[]{digesterClass, stringClass};
    try {
      CtMethod parseModuleConfigFileMethod = ctClass.getDeclaredMethod("parseModuleConfigFile", argTypes);
      parseModuleConfigFileMethod.insertBefore("strutsReloader.addConfigFileByPath(getServletContext(), $2);");
    } catch (NotFoundException e) {
      // nothing to do
    }
  }

  private void patchParseModuleConfigFileUrl(CtClass ctClass, ClassPool cp) throws Exception {
    CtClass digesterClass = cp.get("org.apache.commons.digester.Digester");
    CtClass urlClass = cp.get("java.net.URL");
    CtClass[] argTypes = new CtClass[]{digesterClass, urlClass};
    try {
      CtMethod parseModuleConfigFileMethod = ctClass.getDeclaredMethod("parseModuleConfigFile", argTypes);
      // Here the config arrives as a URL, so it is registered directly instead of being resolved
      // through the servlet context.
      parseModuleConfigFileMethod.insertBefore("strutsReloader.addConfigFileByURL($2);");
    } catch (NotFoundException e) {
      // nothing to do
    }
  }
  /**
   * Class caches for the null-check-and-assign expressions above. Each class is loaded once, and
   * only its name is passed to the ClassPool.
   */
  static Class struts10ReloaderClassRef;
  static Class strutsReloaderClassRef;
  static Class stringClassRef;

  /**
   * Resolves a class with Class.forName and turns ClassNotFoundException into
   * NoClassDefFoundError, so the caller gets an unchecked error.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
