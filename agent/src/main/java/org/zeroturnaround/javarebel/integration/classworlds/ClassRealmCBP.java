/*
 * Rewrites a class loader's bytecode with Javassist so that it implements ClassResourceSource and
 * registers each new instance with IntegrationFactory when its constructor ends. Three added
 * methods answer class and resource lookups through ResourceUtil. The ClassResourceSource class is
 * resolved once and kept in a static field for later calls.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This ClassRealm is used in Classworlds
 * 
 */
public class ClassRealmCBP extends JavassistClassBytecodeProcessor {

  /**
   * Filled lazily on the first process call and then reused by every later call.
   */
  static Class classResourceSource;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports only affect how the source strings below compile, letting them use short names
    // such as IntegrationFactory, Resource, URL and ResourceUtil, so they must come before
    // insertAfter and make.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get((classResourceSource == null ? classResourceSource = loadClass("org.zeroturnaround.javarebel.ClassResourceSource") : classResourceSource).getName()));

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // insertAfter runs at the end of each constructor, so $0, the new instance, is registered
      // only after construction; the cast works because the interface was added above.
      ctConstructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      " return ResourceUtil.getClassResource(this, className);" +
      "}" , ctClass));

    // Calls the superclass findResource directly and maps a missing URL to null.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String resourcePath) {" +
      " URL url = super.findResource(resourcePath); " +
      "if (url == null) return null;\n" +
      " return ResourceUtil.asResource(url);" +
      "}" , ctClass));

      // Returns null rather than an empty array when nothing is found; otherwise each URL becomes
      // one Resource, so two URLs give a two-element array.
      ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String resourcePath) {" +
      " Enumeration en = super.findResources(resourcePath); " +
      "if (en == null || !en.hasMoreElements()) return null; " +
      "URL[] urls = ResourceUtil.toURLs(en); " +
      "Resource[] result = new Resource[urls.length]; " +
      "for (int i = 0; i < urls.length; i++) {" +
      "     result[i] = ResourceUtil.asResource(urls[i]); " +
      "} " +
      "return result;" +
      "}" , ctClass));
  }

  // Resolves a class by name, reporting a missing one as NoClassDefFoundError
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // initCause returns Throwable, so the cast is needed; the ClassNotFoundException stays
      // attached as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
}
