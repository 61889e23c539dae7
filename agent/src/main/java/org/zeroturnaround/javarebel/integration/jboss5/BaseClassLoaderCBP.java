/*
 * Rewrites a class loader's bytecode with Javassist so that it takes part in class and resource
 * reloading. Code added to every constructor registers the loader with the Integration, and a
 * declared shutdownClassLoader, when there is one, unregisters it first. The local class and
 * resource lookups get code at their start that asks the Integration first and returns its answer
 * when it has one. Three added methods implement ClassResourceSource by querying the loader's
 * policy field.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use short names such as
    // IntegrationFactory, ClassLoaderUtils, ResourceUtil, URL and ArrayList.
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.jboss.classloader.plugins");

    // The interface is needed for the ClassResourceSource cast in the constructor hook and is
    // satisfied by the three methods added at the end.
    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));

    // register the class loader as its own ClassResourceSource
    CtConstructor[] ctc = ctClass.getConstructors();
    for (int i = 0; i < ctc.length; i++) {
      // insertAfter runs at the end of each constructor, with $0 as the new loader, so
      // registration happens only once it is fully built.
      ctc[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    // A loader class without a declared shutdownClassLoader throws NotFoundException here; it is
    // swallowed so the remaining patches still apply, but no unregister hook is added.
    try {
      CtMethod tearDown = ctClass.getDeclaredMethod("shutdownClassLoader");
      tearDown.insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
    } catch (NotFoundException e) {
      // no-op
    }

    // check reloadable classes before the regular local loading
    String beforeCode = "" +
      "      Class result2 = isLoadedClass(name, trace);\n" +
      "      if (result2 != null) {\n" +
      "         return result2;\n" +
      "\t\t}" +
      "      result2 =" +
      "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
      "          .findReloadableClass($0, $1);" +
      "      if (result2 != null) {" +
      "\t\t\t$0.loadedClasses.put($1, $1);" +
      "        return result2;" +
      "}";

    // The inserted code first returns a class already loaded for this name, then tries the
    // Integration's reloadable class and records it in loadedClasses under the name. Either
    // non-null result skips the original local loading.
    ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;")
      .insertBefore(beforeCode);

    // serve replaced resources
    beforeCode = "" +
      "{" +
      "      org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "      if (integration.isResourceReplaced($0, $1))" +
      "        return integration.findResource($0, $1);" +
      "    }";
    // For a resource the Integration reports as replaced, its URL is returned in place of whatever
    // the original lookup would find.
    ctClass.getMethod("getResourceLocally", "(Ljava/lang/String;Z)Ljava/net/URL;")
      .insertBefore(beforeCode);

    // For a replaced resource, every URL from the Integration's enumeration is copied into the
    // caller's set ($2) and the method returns before the original lookup can add its own URLs.
    beforeCode = "" +
      "{" +
      "      org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "      if (integration.isResourceReplaced($0, $1)) {" +
      "List result = new ArrayList();\n" +
      "Enumeration resources = integration.findResources($0, $1);\n" +
      "\t\twhile (resources.hasMoreElements())\n" +
      "\t\t\tresult.add(resources.nextElement());" +
      "        $2.addAll(result);" +
      "return;" +
      "    }" +
      "}";
    ctClass.getDeclaredMethod("getResourcesLocally", pool.get(new String[] { String.class.getName(), Set.class.getName(), boolean.class.getName() }))
      .insertBefore(beforeCode);


    // getClassResource turns the class name into a resource path and asks the policy; a missing
    // URL yields null rather than an empty Resource.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "final String resourcePath = ClassLoaderUtils.classNameToPath(className); " +
        "URL url = policy.getResource(resourcePath); " +
        "if (url == null) return null;\n" +
        " return ResourceUtil.asResource(url);" +
        "}"
        ,
        ctClass)
    );

    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String resourcePath) {" +
        " URL url = policy.getResource(resourcePath); " +
        "if (url == null) return null;\n" +
        " return ResourceUtil.asResource(url);" +
        "}"
        ,
        ctClass)
    );

    // URLs gathered in a HashSet collapse duplicates, and no match gives null rather than an empty
    // array.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String resourcePath) {" +
        " HashSet urlSet = new HashSet(); " +
        "policy.getResources(resourcePath, urlSet); " +
        "if (urlSet.size() == 0) return null;\n" +
        " URL[] urls = (URL[]) urlSet.toArray(new URL[urlSet.size()]);\n" +
        " Resource[] result = new Resource[urls.length];\n" +
        "    for (int i = 0; i < urls.length; i++) {\n" +
        "      result[i] = ResourceUtil.asResource(urls[i]);\n" +
        "    }\n" +
        "    return result;" +
        "}"
        ,
        ctClass)
    );
  }

}
