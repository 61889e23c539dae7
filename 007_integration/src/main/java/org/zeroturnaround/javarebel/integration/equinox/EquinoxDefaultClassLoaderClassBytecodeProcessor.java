/*
 * Rewrites the Equinox class loader class as it is loaded, so that each instance registers itself
 * with the integration factory and serves its bundle classpath as resources. Every constructor
 * gets a registration call appended to it. The class is made to implement ClassResourceSource and
 * gains three generated lookup methods, all of which go through getClasspathManager().
 * Registration casts the new instance to ClassResourceSource, so that interface and these methods
 * must be added to the same class before it is defined.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * this instruments the Equinox DefaultClassLoader
 * 
 */
public class EquinoxDefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] init = ctClass.getConstructors();
    for (int i = 0; i < init.length; i++) {
      CtConstructor ctConstructor = init[i];
      // insertAfter appends this to the end of each constructor, so registration happens once the
      // instance is built; $0 is the new loader, passed both as a ClassLoader and as its own
      // resource source.
      ctConstructor.insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (org.zeroturnaround.javarebel.ClassResourceSource) $0);");
    }

    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    // Looks up one local classpath entry. It returns null when there is no entry or the entry has
    // no local URL; "file" URLs become FileResource and any other protocol becomes URLResource.
    ctClass.addMethod(CtNewMethod.make(
        "public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {" +
        "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be =" +
        "       $0.getClasspathManager()" +
        "        .findLocalEntry(name);" +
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
        "  }",
        ctClass));
    // Returns null rather than an empty array when findLocalEntries gives null. Entries without a
    // local URL are skipped, so three entries with one missing its URL yield a two-element array.
    ctClass.addMethod(CtNewMethod.make(
        "public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {" +
        "    java.util.Enumeration en =" +
        "       $0.getClasspathManager()" +
        "        .findLocalEntries(name);" +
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
        "    }" +
        "    return (org.zeroturnaround.javarebel.Resource[]) resources.toArray(new org.zeroturnaround.javarebel.Resource[resources.size()]);" +
        "  }",
        ctClass));
    // Turns a binary class name into a path, e.g. "a.b.Foo" becomes "a/b/Foo.class" and "a.B$C"
    // becomes "a/B$C.class", then applies the same null and protocol rules as getLocalResource.
    ctClass.addMethod(CtNewMethod.make(
        "public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" +
        "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be =" +
        "       $0.getClasspathManager()" +
        "        .findLocalEntry(className.replace('.', '/') + \".class\");" +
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
        "  }",
        ctClass));

  }

}
