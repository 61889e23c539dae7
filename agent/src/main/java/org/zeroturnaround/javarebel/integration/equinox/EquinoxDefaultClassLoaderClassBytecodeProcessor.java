/*
 * Rewrites the Equinox default class loader with Javassist so that it implements
 * ClassResourceSource and registers each instance with IntegrationFactory at the end of every
 * constructor. The three added methods pass lookups to the loader's ClasspathManager through
 * findLocalEntry or findLocalEntries. Each entry's local URL becomes a FileResource when its
 * protocol is file and a URLResource otherwise. The ClassResourceSource class is resolved once and
 * kept in a static field.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class bytecode processor using Javassist for the Equinox default class loader.
 * Registers the class loader and exposes its local resources through its ClasspathManager.
 * 
 */
public class EquinoxDefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  static Class classResourceSource;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtConstructor[] ctConstructors = ctClass.getConstructors();

    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // The constructor hook is inserted before addInterface below; $0 is cast to ClassLoader for
      // the first argument and to ClassResourceSource for the second.
      ctConstructor.insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (org.zeroturnaround.javarebel.ClassResourceSource) $0);");
    }

    // The interface class is loaded only to get its name, which is then looked up in the pool.
    ctClass.addInterface(cp.get((classResourceSource == null ? classResourceSource = loadClass("org.zeroturnaround.javarebel.ClassResourceSource") : classResourceSource).getName()));

    // Returns null when the ClasspathManager has no local entry for the name or the entry has no
    // local URL.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {" +
      "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = " +
      "      $0.getClasspathManager() " +
      "       .findLocalEntry(name);" +
      "    if (be == null)" +
      "      return null;" +
      "    java.net.URL url = be.getLocalURL();" +
      "    if (url == null)" +
      "      return null;" +
      "    if (url.getProtocol().equals(\"file\")) {" +
      "      return new org.zeroturnaround.javarebel.support.FileResource(url);" +
      "    }" +
      "    else {" +
      "      return new org.zeroturnaround.javarebel.support.URLResource(url);" +
      "    }" +
      "  }", ctClass));

    // Returns null only when findLocalEntries gives no enumeration; entries without a local URL
    // are skipped, so the result may be an empty array.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {" +
      "    java.util.Enumeration en = " +
      "      $0.getClasspathManager() " +
      "       .findLocalEntries(name);" +
      "    if (en == null)" +
      "      return null;" +
      "    java.util.List resources = new java.util.ArrayList();" +
      "    while (en.hasMoreElements()) {" +
      "      java.net.URL url = ((org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry) en.nextElement()).getLocalURL();" +
      "      if (url == null)" +
      "        continue;" +
      "      org.zeroturnaround.javarebel.Resource resource;" +
      "      if (url.getProtocol().equals(\"file\")) {" +
      "        resource = new org.zeroturnaround.javarebel.support.FileResource(url);" +
      "      }" +
      "      else {" +
      "        resource = new org.zeroturnaround.javarebel.support.URLResource(url);" +
      "      }" +
      "      resources.add(resource);" +
      "          }" +
      "    return (org.zeroturnaround.javarebel.Resource[]) resources.toArray(new org.zeroturnaround.javarebel.Resource[resources.size()]);" +
      "  }", ctClass));

    // Turns the class name into a path, e.g. "com.x.Foo" becomes "com/x/Foo.class", and then
    // follows the same null rules as getLocalResource.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" +
      "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = " +
      "      $0.getClasspathManager() " +
      "       .findLocalEntry(className.replace('.', '/') + \".class\");" +
      "    if (be == null)" +
      "      return null;" +
      "    java.net.URL url = be.getLocalURL();" +
      "    if (url == null)" +
      "      return null;" +
      "    if (url.getProtocol().equals(\"file\")) {" +
      "      return new org.zeroturnaround.javarebel.support.FileResource(url);" +
      "    }" +
      "    else {" +
      "      return new org.zeroturnaround.javarebel.support.URLResource(url);" +
      "    }" +
      "  }", ctClass));
  }

  // Resolves a class by name, reporting a missing one as NoClassDefFoundError
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Keeps the ClassNotFoundException as the cause; the cast is needed because initCause
      // returns Throwable.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
