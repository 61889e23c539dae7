/*
 * Makes the target class loader act as a ClassResourceSource and routes its class and resource
 * lookups through the reload integration. Every constructor registers the finished loader with
 * itself as the source. Hooks before findLocalClass, findLocalResource and addAllLocalResources
 * answer from the integration when it has a reloadable class or a replaced resource; otherwise the
 * original body runs. The three added methods search the loader's codeSources field with
 * CodeSourceSearchPolicy.DEFAULT and wrap each URL they find via ResourceUtil.asResource.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Integration for OC4J class loader.
 */
public class PolicyClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("oracle.classloader");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // This has to come first, because the cast to ClassResourceSource in the constructor code and
    // the three methods added below both depend on the class having this interface.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    // register this classloader
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    // add reloading support to class+resource load
    CtMethod findLocalClass = ctClass.getDeclaredMethod("findLocalClass");
    // Under the loader's own lock, an already defined class named by the second argument is
    // returned first, then any reloadable version. A ClassNotFoundException or a null result
    // leaves the original body to do the search.
    findLocalClass.insertBefore("{" +
            "   synchronized ($0) {" +
            "      Class result =   " +
            "     findLoadedClass($2);" +
            "      if (result != null)" +
            "        return result;" +
            "      try {" +
            "        result =   " +
            "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
            "            .findReloadableClass($0, $2);" +
            "        if (result != null)" +
            "          return result;" +
            "      } catch (ClassNotFoundException e) {" +
            "      }" +
            "    }" +
            "}");

    CtMethod findLocalResource = ctClass.getDeclaredMethod("findLocalResource");
    // When the integration reports the name as replaced, its URL is returned even if it is null,
    // so the loader's own copy is never looked up.
    findLocalResource.insertBefore("{" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, $2))" +
            "    return integration.findResource($0, $2);" +
            "}");

    CtMethod addAllLocalResources = ctClass.getDeclaredMethod("addAllLocalResources");
    // For a replaced name, every integration URL is added to the third argument, the collection
    // being filled. The early return keeps the loader's own matches out of that collection.
    addAllLocalResources.insertBefore("{" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, $2)) {" +
            "    URL[] result = ResourceUtil.toURLs(integration.findResources($0, $2));" +
            "    for (int i = 0; i < result.length; i++) {" +
            "      $3.add(result[i]);" +
            "    }" +
            "    return;" +
            "  }" +
            "}");

    // implement ClassResourceSource
    ctClass.addMethod(CtNewMethod.make(
            "public Resource getClassResource(String className) {" +
            "  final String resourcePath = className.replace('.', '/') + \".class\";" +
            "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);" +
            "  if (url == null) return null;" +
            "  return ResourceUtil.asResource(url);" +
            "}", ctClass));

    // Runs the same search as getClassResource but uses the path as given, and returns null when
    // no code source holds it. getClassResource first turns a name such as a.b.C into a/b/C.class.
    ctClass.addMethod(CtNewMethod.make(
            "public Resource getLocalResource(String resourcePath) {" +
            "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);" +
            "  if (url == null) return null;" +
            "  return ResourceUtil.asResource(url);" +
            "}", ctClass));

    // Collects every matching URL in the order the policy adds them to the list, and wraps each
    // one. With no match the result is an empty array, not null.
    ctClass.addMethod(CtNewMethod.make(
            "public Resource[] getLocalResources(String resourcePath) {" +
            "  List resources = new ArrayList();" +
            "  CodeSourceSearchPolicy.DEFAULT.findAllResourceURLs(resourcePath, this.codeSources, resources);" +
            "  Resource[] result = new Resource[resources.size()];" +
            "  for (int i = 0; i < result.length; i++) {" +
            "    result[i] = ResourceUtil.asResource((URL) resources.get(i));" +
            "  }" +
            "  return result;" +
            "}", ctClass));
  }
}
