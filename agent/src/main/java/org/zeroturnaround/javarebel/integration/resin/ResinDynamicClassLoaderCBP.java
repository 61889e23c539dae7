/*
 * Patches the dynamic class loader so that classes and resources can be served by the reload
 * integration. init registers each loader except SystemClassLoader instances. Where addURL exists,
 * it reinitializes the integration for that loader. Class lookup is intercepted in findClassImpl
 * or, failing that, findClass. For resources, two private helpers are added, getResource and
 * getResourceAsStream get new bodies built on them, findResources is guarded for replaced names,
 * and getParentResource stops caching. Methods missing from a given version are skipped or stubbed
 * through NotFoundException.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches the DynamicClassloader for reloading and replacing classes.
 */
public class ResinDynamicClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    cp.importPackage("com.caucho.loader");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    // register this classloader
    CtMethod m = ctClass.getDeclaredMethod("init");
    // SystemClassLoader instances, including subclasses, are skipped here; that class gets its own
    // patch from ResinSystemClassLoaderCBP.
    m.insertAfter("{" +
            "  if (!(this instanceof SystemClassLoader)) {" +
            "    IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));" +
            "  }" +
            "}");

    // reinitialize all the integrations as soon as new paths are added
    try {
      // Only the addURL(int, URL) overload is hooked. When it is absent, the NotFoundException is
      // ignored and nothing is reinitialized when paths are added.
      m = ctClass.getDeclaredMethod("addURL", cp.get(new String[]{"int", "java.net.URL"}));
      m.insertAfter("{" +
              "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
              "}");
    } catch (NotFoundException ignore) {
    }

    processClassLoading(ctClass);
    processResources(cp, ctClass);
  }

  private void processClassLoading(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodName = "findClass";
    CtMethod m;
    try {
      // This probe only checks whether findClassImpl exists. If it is declared it is hooked
      // instead of findClass; otherwise the NotFoundException keeps the default name.
      ctClass.getDeclaredMethod("findClassImpl");
      methodName = "findClassImpl";
    } catch (NotFoundException ignore) {
    }
    m = ctClass.getDeclaredMethod(
            methodName);
    // Under the loader's lock, an already defined class is returned first, then any reloadable
    // version. A null result from both lets the original lookup run.
    m.insertBefore("{ synchronized ($0) {" +
            "    Class result =" +
            "      findLoadedClass($1);" +
            "    if (result != null)" +
            "      return result;" +
            "    result =" +
            "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "    if (result != null)" +
            "      return result;" +
            "}}");
  }

  private void processResources(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // add an empty getImportResource if this Resin version has none
    try {
      // The stub returns null, which lets __getLocalResource below compile and skip the import
      // step on versions that lack this method.
      ctClass.getDeclaredMethod("getImportResource");
    } catch (NotFoundException ex) {
      ctClass.addMethod(CtNewMethod.make(
              "protected URL getImportResource(String name) {" +
              "  return null;" +
              "}", ctClass));
    }
    // Lookup order is as follows. A replaced name is answered by the integration alone, even when
    // that answer is null. Otherwise getImportResource is tried, then each Loader from getLoaders
    // in list order, and the first non-null URL wins. A null loader list means no loaders are
    // tried.
    ctClass.addMethod(CtNewMethod.make(
            "private URL __getLocalResource(String name) {" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, name))" +
            "    return integration.findResource($0, name);" +
            "  URL url = getImportResource(name);" +
            "  if (url != null)" +
            "    return url;" +
            "  ArrayList loaders = getLoaders();" +
            "  for (int i = 0; loaders != null && i < loaders.size(); i++) {" +
            "    Loader loader = (Loader) loaders.get(i);" +
            "    url = loader.getResource(name);" +
            "    if (url != null)" +
            "      return url;" +
            "  }" +
            "  return null;" +
            "}",
            ctClass));
    // Uses the same order as __getLocalResource but without the import step. A replaced URL is
    // opened; a null URL or an IOException while opening gives null.
    ctClass.addMethod(CtNewMethod.make(
            "private InputStream __getLocalResourceAsStream(String name) {" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, name)) {" +
            "    URL url = integration.findResource($0, name);" +
            "    if (url == null)" +
            "      return null;" +
            "    try {" +
            "      return url.openStream();" +
            "    } catch (IOException e) {" +
            "      return null;" +
            "    }" +
            "  }" +
            "  ArrayList loaders = getLoaders();" +
            "  for (int i = 0; loaders != null && i < loaders.size(); i++) {" +
            "    Loader loader = (Loader) loaders.get(i);" +
            "    InputStream is = loader.getResourceAsStream(name);" +
            "    if (is != null)" +
            "      return is;" +
            "  }" +
            "  return null;" +
            "}",
            ctClass));

    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("getResource");
      // The new body first trims one leading and one trailing slash, so "/a/b/" becomes "a/b".
      // When isNormalJdkOrder is true, the parent is asked before the local helper; otherwise it
      // is asked after it. The result is null only when neither finds the name.
      m.setBody("{" +
              "  if ($1.startsWith(\"/\"))" +
              "    $1 = $1.substring(1);" +
              "  if ($1.endsWith(\"/\"))" +
              "    $1 = $1.substring(0, $1.length() - 1);" +
              "  boolean isNormalJdkOrder = isNormalJdkOrder($1);" +
              "  URL url;" +
              "  if (isNormalJdkOrder) {" +
              "    url = getParentResource($1);" + 
              "    if (url != null)" +
              "      return url;" +
              "  }" +
              "  url = __getLocalResource($1);" +
              "  if (url != null)" +
              "    return url;" +
              "  if (! isNormalJdkOrder) {" +
              "    url = getParentResource($1);" + 
              "    if (url != null)" +
              "      return url;" +
              "  }" +
              "  return null;" +
              "}");
    } catch (NotFoundException ignore) {
    }

    try {
      // Mirrors the new getResource body, calling getParentResourceAsStream and
      // __getLocalResourceAsStream in the same parent-first or local-first order.
      m = ctClass.getDeclaredMethod("getResourceAsStream");
      m.setBody("{" +
              "  if ($1.startsWith(\"/\"))" +
              "    $1 = $1.substring(1);" +
              "  if ($1.endsWith(\"/\"))" +
              "    $1 = $1.substring(0, $1.length() - 1);" +
              "  boolean isNormalJdkOrder = isNormalJdkOrder($1);" +
              "  InputStream is;" +
              "  if (isNormalJdkOrder) {" +
              "    is = getParentResourceAsStream($1);" + 
              "    if (is != null)" +
              "      return is;" +
              "  }" +
              "  is = __getLocalResourceAsStream($1);" +
              "  if (is != null)" +
              "    return is;" +
              "  if (! isNormalJdkOrder) {" +
              "    is = getParentResourceAsStream($1);" + 
              "    if (is != null)" +
              "      return is;" +
              "  }" +
              "  return null;" +
              "}");
    } catch (NotFoundException ignore) {
    }

    try {
      // Only a leading slash is stripped, and only in a local copy, so the original body still
      // receives $1 unchanged when the name is not replaced.
      m = ctClass.getDeclaredMethod("findResources", cp.get(new String[]{String.class.getName()}));
      m.insertBefore("{" +
              "  String name = $1;" +
              "  if (name.startsWith(\"/\"))" +
              "    name = name.substring(1);" +
              "  Integration integration = IntegrationFactory.getInstance();" +
              "  if (integration.isResourceReplaced($0, name))" +
              "    return integration.findResources($0, name);" +
              "}");
    } catch (NotFoundException ignore) {
    }

    // getParentResource() should not cache imported resources
    // they should be always queried from integration
    m = ctClass.getDeclaredMethod("getParentResource");
    // Each call to TimedCache.put inside getParentResource is replaced, and assigning null to $_
    // drops the store and makes the call yield null. Calls on any other class or method keep their
    // original code.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getClassName().equals("com.caucho.util.TimedCache") &&
                m.getMethodName().equals("put")) {
          m.replace("{ $_ = null; }");
        }
      }
    });

  }
}
