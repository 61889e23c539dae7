/*
 * Rewrites a NetBeans jar class loader with Javassist so it serves reloadable classes and replaced
 * resources and acts as its own ClassBytecodeProcessor. Optional members (findResources, two
 * PatchByteCode.patch variants, the patchingBytecode field) are probed first. The results decide
 * which ClassResourceSource gets registered, what the added process method returns, which resource
 * method is hooked and whether ClassResourceSource methods are added. Constructors register the
 * loader and destroy unregisters it.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class NetbeansJarClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));
    ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));

    // When the probe finds no findResources, hooks go to simpleFindResources instead and the
    // loader gets its own ClassResourceSource methods at the end.
    boolean supportsFindResources = true;
    // some netbeans versions don't have this method
    try {
      ctClass.getDeclaredMethod("findResources", pool.get(new String[] { String.class.getName() }));
    } catch (NotFoundException ignore) {
      supportsFindResources = false;
    }

    CtConstructor[] ctc = ctClass.getConstructors();
    for (int i = 0; i < ctc.length; i++) {
      CtConstructor constr = ctc[i];
      // With findResources present a FindResourceClassResourceSource wraps the loader; otherwise
      // the loader itself is cast, relying on the methods added under the same condition below.
      if (supportsFindResources)
        constr.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
      else
        constr.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");

      // Registers the loader with the Integration as a bytecode processor, through the process
      // method added below, and passes a fixed one-element list to addCoveredPackages.
      constr.insertAfter(
          "IntegrationFactory.getInstance().addIntegrationProcessor($0, true);" +
          "addCoveredPackages(Arrays.asList(new String[]{\"com.talnolio.javarebel\"}));"
      );
    }

    // There is no catch here, so a loader class without a declared destroy makes process throw
    // NotFoundException.
    CtMethod tearDown = ctClass.getDeclaredMethod("destroy");
    tearDown.insertBefore("{  IntegrationFactory.getInstance().unregisterClassLoader($0);}");

    String patchProcessCode = null;
    CtClass patchByteCodeClass = null;
    // The preferred variant takes the bytes and the class name; process passes $3 (bytecode) and
    // $2 (classname).
    try {
      patchByteCodeClass = pool.get("org.netbeans.PatchByteCode");
      patchByteCodeClass.getMethod("patch", "([BLjava/lang/String;)[B");
      patchProcessCode = "return org.netbeans.PatchByteCode.patch($3, $2);";
    } catch (NotFoundException e) {
      // no-op
    }

    // Tried only when PatchByteCode exists without the two-argument patch. The field caches, on
    // the first call, whether the META-INF/.bytecodePatched marker is found, so findResource runs
    // once per loader; without the marker, bytecode passes through unchanged.
    if (patchByteCodeClass != null && patchProcessCode == null) {
      // PatchByteCode variant without the class name, guarded by the patchingBytecode flag
      try {
        patchByteCodeClass.getMethod("patch", "([B)[B");
        ctClass.getDeclaredField("patchingBytecode");
        patchProcessCode = "if (patchingBytecode == null) { " +
                "  patchingBytecode = Boolean.valueOf(findResource(\"META-INF/.bytecodePatched\") != null); " +
                "} if (Boolean.TRUE.equals(patchingBytecode)) { " +
                "  return org.netbeans.PatchByteCode.patch($3);" +
                "} return bytecode;";
      } catch (NotFoundException e) {
        // no-op
      }
    }
    // With neither variant available, process returns the bytecode as given.
    if (patchProcessCode == null) patchProcessCode = "return $3;";

    // Bytecode of classes defined by any other loader is returned untouched; only this loader's
    // classes reach the patch code.
    String code = "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
            " if ($0 != cl) {" +
            "  return bytecode;" +
            "}" + patchProcessCode + "}";

    ctClass.addMethod(CtNewMethod.make(code, ctClass));

    // bypass parent class loader delegation
    String beforeCode;
    beforeCode = "" +
      "{" +
      "try {" +
      "\tClass c = IntegrationFactory.getInstance().findReloadableClass($0, $2);" +
      "\tif (c != null) return c;" +
      "} catch (ClassNotFoundException e) {}" +
      "}";
    // A reloadable class found by the Integration is returned before the original body runs; a
    // null result or a ClassNotFoundException lets the original loading go ahead.
    ctClass.getMethod("doLoadClass", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;")
      .insertBefore(beforeCode);

    // find the resource
    beforeCode = "" +
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1))" +
      "    return integration.findResource($0, $1);" +
      "}";
    // This hook also affects the patchingBytecode marker check and the getLocalResource method
    // added below, since both call findResource.
    ctClass.getDeclaredMethod("findResource", pool.get(new String[] { String.class.getName() }))
      .insertBefore(beforeCode);

    beforeCode = "" +
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1))" +
      "    return integration.findResources($0, $1);" +
      "}";
    // Whichever method the earlier probe found gets the hook, returning the Integration's
    // enumeration for replaced resources.
    ctClass.getDeclaredMethod(supportsFindResources ? "findResources" : "simpleFindResources", pool.get(new String[] { String.class.getName() }))
            .insertBefore(beforeCode);

    // ClassResourceSource methods for loaders without findResources
    if (!supportsFindResources) {
      ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
              "URL url = findResource(resourcePath);" +
              "if (url == null) return null;" +
              "return ResourceUtil.asResource(url);" +
              "}", ctClass));
      // A null or empty enumeration yields null rather than an empty array.
      ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
              "Enumeration en = simpleFindResources(resourcePath);" +
              "if (en == null || !en.hasMoreElements()) return null;" +
              "URL[] urls = ResourceUtil.toURLs(en);" +
              "Resource[] result = new Resource[urls.length];" +
              "for (int i = 0; i < urls.length; i++) {" +
              "  result[i] = ResourceUtil.asResource(urls[i]);" +
              "}" +
              "return result;" +
              "}", ctClass));
      // Dots become slashes plus ".class", so a.b.C is looked up as a/b/C.class.
      ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
              "return getLocalResource(className.replace('.', '/') + \".class\");" +
              "}", ctClass));
    }
  }
}
