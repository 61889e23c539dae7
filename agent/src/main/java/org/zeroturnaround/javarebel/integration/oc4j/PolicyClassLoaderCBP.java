/*
 * Rewrites a policy class loader with Javassist so it registers as its own ClassResourceSource and
 * consults the reload integration before its local class and resource lookups. The constructors
 * register the loader. findLocalClass, findLocalResource and addAllLocalResources gain prefixes
 * that short-circuit for reloadable classes or replaced resources, with replaced URLs appended to
 * the caller's collection. Three added methods answer the integration's resource queries by
 * searching the loader's codeSources with the default search policy, and they satisfy the
 * interface added at the start.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PolicyClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(
      ClassPool cp,
      ClassLoader cl,
      CtClass result
  ) throws Exception {
    // These imports let the injected source use short names such as CodeSourceSearchPolicy,
    // Resource, ResourceUtil and IntegrationFactory.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("oracle.classloader");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");  //ResourceUtil

    // implement ClassResourceSource interface
    result.addInterface(cp.get(ClassResourceSource.class.getName()));

    // add our new initialization code
    // register ClassResourceSource with reload agent
    // so we can easily find reloadable resources
    for(CtConstructor constructor : result.getConstructors()) {
      // Registration runs after each constructor body has finished; the cast holds because the
      // interface was added just above.
      constructor.insertAfter(
          "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    // add our class loading code
    // load classes from reloadable sources

    // modify findLocalClass method code
    result.getDeclaredMethod("findLocalClass")
      .insertBefore("{" +
          "   synchronized ($0) {" +
          "      Class result =" +
          "        findLoadedClass($2);" +
          "      if (result != null)" +
          "        return result;" +
          "      try {" +
          "        result = " +
          "           org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
          "            .findReloadableClass($0, $2);" +
          "        if (result != null)" +
          "          return result;" +
          "      } catch (ClassNotFoundException e) {" +
          "      }" +
          "    }" +
          "}");

    // modify findLocalResource method code
    result.getDeclaredMethod("findLocalResource")
      .insertBefore("{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $2))" +
        "    return integration.findResource($0, $2);" +
        "}");

    // modify addAllLocalResources method code
    result.getDeclaredMethod("addAllLocalResources")
    	.insertBefore("{" +
    			"  Integration integration = IntegrationFactory.getInstance();" +
    			"  if (integration.isResourceReplaced($0, $2)) {" +
    			"    URL[] result = ResourceUtil.toURLs(integration.findResources($0, $2));" +
    			"    for (int i = 0; i < result.length; i++) {" +
    			"      $3.add(result[i]);" +
    			"    }" +
    			"    return;" +
    			"  }" +
    			"}");

    // add three additional methods so we can ask resources from resource reloading agent

    // implement ClassResourceSource interface
    // add functions for reloading agent
    CtMethod getClassResourceMethod = CtNewMethod.make(
    		"public Resource getClassResource(String className) {" +
            "  final String resourcePath = className.replace('.', '/') + \".class\";" +
            "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);" +
            "  if (url == null) return null;" +
            "  return ResourceUtil.asResource(url);" +
            "}",
    		result
    );
    // getClassResource maps a class name to a path, for example "a.b.C" to "a/b/C.class", and
    // returns null when no code source holds that path.
    result.addMethod(getClassResourceMethod);

    // getLocalResource searches the same codeSources with the path used as given, returning null
    // when nothing matches.
    CtMethod getLocalResourceMethod = CtNewMethod.make(
    		"public Resource getLocalResource(String resourcePath) {" +
            "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);" +
            "  if (url == null) return null;" +
            "  return ResourceUtil.asResource(url);" +
            "}",
    		result
    );
    result.addMethod(getLocalResourceMethod);

    // getLocalResources collects every matching URL into a list and wraps each one; with no match
    // it returns an empty array, not null.
    CtMethod getLocalResourcesMethod = CtNewMethod.make(
    		"public Resource[] getLocalResources(String resourcePath) {" +
            "  List resources = new ArrayList();" +
            "  CodeSourceSearchPolicy.DEFAULT.findAllResourceURLs(resourcePath, this.codeSources, resources);" +
            "  Resource[] result = new Resource[resources.size()];" +
            "  for (int i = 0; i < result.length; i++) {" +
            "    result[i] = ResourceUtil.asResource((URL) resources.get(i));" +
            "  }" +
            "  return result;" +
            "}",
    		result
    );
    result.addMethod(getLocalResourcesMethod);

  }
}
