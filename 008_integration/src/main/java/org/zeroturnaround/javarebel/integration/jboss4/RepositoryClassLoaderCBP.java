/*
 * Instruments a repository class loader so the reloading integration can see and override it. The
 * class implements ClassResourceSource, registers itself after each constructor, serves reloadable
 * classes ahead of its own findClass, and lets the integration replace single and enumerated
 * resources. The added Resource methods go through findResource and findResourcesLocally, so they
 * pick up the same replacements.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RepositoryClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Integration,
    // IntegrationFactory and ResourceUtil.
    cp.importPackage("java.util");
    cp.importPackage("java.net"); // for URL
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.jboss.classloader.plugins");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(
        ClassResourceSource.class.getName()
    ));

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for(int i=0;i<ctConstructors.length;i++) {
      CtConstructor constructor = ctConstructors[i];
      constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }


    // getMethod with a descriptor finds findClass(String) even when only a superclass declares it,
    // while getDeclaredMethod requires the class itself to declare the method.
    CtMethod loadMethod = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // An already loaded class is returned first, then a reloadable one, and otherwise the original
    // lookup runs.
    loadMethod.insertBefore("{ "+
            "  synchronized ($0) { "+
            "   Class result = " +
            "        findLoadedClass($1); " +
            "   if (result != null) " +
            "        return result; " +
            "   result = " +
            "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "   if (result != null) " +
            "        return result; " +
            "}" +
            "}");


    // Adds an override where a resource the integration marks as replaced comes from the
    // integration, and any other falls back to the superclass findResource.
    ctClass.addMethod(
        CtNewMethod.make("protected URL findResource(String name) {\n" +
                "      Integration integration = IntegrationFactory.getInstance();" +
                "      if (integration.isResourceReplaced($0, name))" +
                "        return integration.findResource($0, name);" +
                "    return super.findResource(name);" +
                "}",
            ctClass));


    // The first declared overload is taken, and its first argument is the resource name checked
    // for replacement.
    CtMethod getResourcesMethod = ctClass.getDeclaredMethod("findResourcesLocally");
    getResourcesMethod.insertBefore("{" +
                "      Integration integration = IntegrationFactory.getInstance(); " +
                "      if (integration.isResourceReplaced($0, $1))" +
                "        return integration.findResources($0, $1);\n" +
            "}");


    // Maps a class name to its file path, e.g. "x.Y" to "x/Y.class", and returns null when
    // findResource finds nothing.
    ctClass.addMethod(
      CtNewMethod.make(
        "public Resource getClassResource(String className) { final String resourcePath = className.replace('.', '/') + \".class\"; URL url = findResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}"
        , ctClass));

    ctClass.addMethod(
      CtNewMethod.make(
        "public Resource getLocalResource(String resourcePath) { URL url = findResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}"
        , ctClass));

    // Builds one Resource per URL returned by ResourceUtil.toURLs, at the same index.
    ctClass.addMethod(
      CtNewMethod.make(
        "public Resource[] getLocalResources(String resourcePath) { URL[] urls = ResourceUtil.toURLs(findResourcesLocally(resourcePath));\n" +
          " Resource[] result = new Resource[urls.length];\n" +
          "    for (int i = 0; i < urls.length; i++) {\n" +
          "      result[i] = ResourceUtil.asResource(urls[i]);\n" +
          "    }\n" +
          "    return result;}"
        , ctClass));

    // addURL is optional, so a class without it is left as is. When the method is present, the
    // loader is reinitialized after each URL is added.
    try {
      CtMethod method = ctClass.getDeclaredMethod("addURL");
      method.insertAfter("{ " +
        "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
        "}");
    } catch (NotFoundException e) {
    }
  }
}
