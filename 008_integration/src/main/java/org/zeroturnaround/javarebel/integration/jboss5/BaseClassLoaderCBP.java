/*
 * Rewrites a class loader class so that it cooperates with the reloading integration. Each
 * constructor registers the new loader, and local class and resource lookups consult the
 * integration first before falling back to the original code. The class also gains
 * ClassResourceSource, implemented by three added methods that read from the loader's policy
 * field.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderCBP extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception
  {
    // Injected snippets use short names such as IntegrationFactory, Resource, URL, HashSet and
    // ArrayList, and Javassist resolves them only through these imports, so dropping one makes a
    // later insert fail to compile.
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.classloader.plugins");

    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++)
    {
      CtConstructor ctConstructor = ctConstructors[i];
      // insertAfter runs at the end of each constructor, so registration sees a fully built
      // loader; $0 is the new instance, passed both as the loader and as the resource source.
      ctConstructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    CtMethod ends = ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;");
    // This runs before the original lookup. A class from isLoadedClass is returned as is.
    // Otherwise a class from findReloadableClass is returned, and its name $1 is recorded in
    // loadedClasses. When both give null, the original body runs unchanged.
    ends.insertBefore(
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
      "}"
    );

    CtMethod getLocalResourceMethod = ctClass.getMethod("getResourceLocally", "(Ljava/lang/String;Z)Ljava/net/URL;");
    // Only names the integration reports as replaced are answered by findResource; all other names
    // take the original path.
    getLocalResourceMethod.insertBefore(
      "{" +
      "      org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "      if (integration.isResourceReplaced($0, $1))" +
      "        return integration.findResource($0, $1);" +
      "    }"
    );

    CtMethod getResourcesMethod = ctClass.getDeclaredMethod(
        "getResourcesLocally",
        cp.get(new String[]{String.class.getName(), Set.class.getName(), boolean.class.getName()}));
    // Unlike the single-resource case, this prefix never returns: replaced URLs are added to the
    // caller's set $2, and the original body still runs afterwards.
    getResourcesMethod.insertBefore(
      "{" +
      "      org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "      if (integration.isResourceReplaced($0, $1)) {" +
      "List result = new ArrayList();\n" +
      "Enumeration resources = integration.findResources($0, $1);\n" +
      "\t\twhile (resources.hasMoreElements())\n" +
      "\t\t\tresult.add(resources.nextElement());" +
      "        $2.addAll(result);" +
      "    }" +
      "}"
    );

    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "final String resourcePath = ClassLoaderUtils.classNameToPath(className); " +
        "URL url = policy.getResource(resourcePath); " +
        "if (url == null) return null;\n" +

        " return ResourceUtil.asResource(url);" +
        "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String resourcePath) {" +
        " URL url = policy.getResource(resourcePath); " +
        "if (url == null) return null;\n" +


        " return ResourceUtil.asResource(url);" +
        "}",
        ctClass));

    // Returns null rather than an empty array when the policy finds nothing; the HashSet drops
    // duplicate URLs.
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
        "}",
        ctClass));
  }
}
