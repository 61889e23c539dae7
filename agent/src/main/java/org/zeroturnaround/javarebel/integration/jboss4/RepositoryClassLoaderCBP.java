/*
 * Weaves a JBoss repository class loader so the reloading integration can register it, serve
 * reloadable classes and redirect replaced resources. Constructors register the loader as a
 * ClassResourceSource, except when the runtime class is
 * HeirarchicalLoaderRepository3$CacheClassLoader. findClass checks loaded and reloadable classes
 * first. findResource and findResourcesLocally defer to the Integration for names it reports as
 * replaced. The three added resource methods are built on those two lookups, so they also see
 * replaced resources. addURL and unregister, when the class declares them, reinitialize or
 * unregister the loader.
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
  public void process(ClassPool cp, ClassLoader cl,
      CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.jboss.classloader.plugins");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // The name test uses getClass() at run time, so it reads the actual class of the instance,
      // including subclasses that run this constructor.
      ctConstructors[i].insertAfter(
        "if (!\"org.jboss.mx.loading.HeirarchicalLoaderRepository3$CacheClassLoader\".equals(getClass().getName())) " +
        " IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    // The lock is on the loader itself. When both lookups return null, the original findClass body
    // runs.
    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").
      insertBefore(
        "{   synchronized ($0) {" +
        "      Class result =" +
        "        findLoadedClass($1);" +
        "      if (result != null)" +
        "        return result;" +
        "      result = " +
        "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
        "          .findReloadableClass($0, $1);" +
        "      if (result != null)" +
        "        return result;" +
        "    }" +
        "}");
    // This is added as a new override: a replaced name gets the integration's URL, and any other
    // name falls back to super.findResource.
    ctClass.addMethod(CtNewMethod.make(
      "protected URL findResource(String name) {" +
      "\n      Integration integration = IntegrationFactory.getInstance();" +
      "      if (integration.isResourceReplaced($0, name))" +
      "        return integration.findResource($0, name);" +
      "    return super.findResource(name);" +
      "}",
      ctClass));

    // Only replaced names return early; any other name continues into the original
    // findResourcesLocally body.
    ctClass.getDeclaredMethod("findResourcesLocally").
      insertBefore("{" +
      "      Integration integration = IntegrationFactory.getInstance();" +
      "      if (integration.isResourceReplaced($0, $1))" +
      "        return integration.findResources($0, $1);" +
      "\n}");

    // A class name is turned into a path, so "a.b.C" becomes "a/b/C.class". Going through
    // findResource means a replaced class file is picked up too.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      " final String resourcePath = className.replace('.', '/') + \".class\";" +
      " URL url = findResource(resourcePath);" +
      " if (url == null) return null;" +
      "\n return ResourceUtil.asResource(url);" +
      "}",
      ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String resourcePath) {" +
      " URL url = findResource(resourcePath);" +
      " if (url == null) return null;" +
      "\n return ResourceUtil.asResource(url);" +
      "}",
      ctClass));

    // The result of findResourcesLocally is converted to URLs, and each URL is wrapped in a
    // Resource in the same order.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String resourcePath) {" +
      " URL[] urls = ResourceUtil.toURLs(findResourcesLocally(resourcePath));\n" +
      " Resource[] result = new Resource[urls.length];\n" +
      "    for (int i = 0; i < urls.length; i++) {\n" +
      "      result[i] = ResourceUtil.asResource(urls[i]);\n" +
      "    }\n" +
      "    return result;" +
      "}",
      ctClass));

    // Both hooks are optional: when the class does not declare addURL or unregister, the
    // NotFoundException is swallowed and no hook is added.
    try {
      CtMethod ctMethod = ctClass.getDeclaredMethod("addURL");
      // insertAfter makes reinitialization run once the new URL has been added.
      ctMethod.insertAfter(
        "{" +
        "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
        "}");
    } catch (NotFoundException e) {
      // do nothing
    }
    try {
      CtMethod ctMethod = ctClass.getDeclaredMethod("unregister");
      // insertBefore tells the integration to drop the loader before the original unregister body
      // runs.
      ctMethod.insertBefore(
        "{" +
        "   IntegrationFactory.getInstance().unregisterClassLoader($0);" +
        "}");
    } catch (NotFoundException e) {
      // do nothing
    }
  }
}
