/*
 * Rewrites a dynamic class loader with Javassist so that reloadable classes and replaced resources
 * are served ahead of its own lookups. process hooks init to register every loader that is not a
 * SystemClassLoader, and hooks addURL to reinitialize it. processClassLoading then prefixes the
 * class finder, and processResources adds two private lookup helpers and rewrites the resource
 * methods to use them. getResource and getResourceAsStream are replaced wholesale, findResources
 * only gains a prefix, and parent resource results are kept out of the cache.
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

public class ResinDynamicClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(
      ClassPool cp,
      ClassLoader cl,
      CtClass ctClass
  ) throws Exception {
    // These imports let the injected source use short names such as SystemClassLoader, Loader,
    // Integration and FindResourceClassResourceSource.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.caucho.loader");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    // register the classloader when "init" method called
    ctClass.getDeclaredMethod("init").insertAfter(
      "{" +
      "  if (!(this instanceof SystemClassLoader)) {" +
      "    IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));" +
      "  }" +
      "}"
    );

    // reinitialize the classloader when "addURL" method called
    try {
      // Only the addURL(int, URL) overload is hooked; when the class has none, the
      // NotFoundException is ignored and adding URLs triggers no reinitialization.
      ctClass.getDeclaredMethod("addURL", cp.get(new String[] {"int", "java.net.URL"}))
        .insertAfter(
          "{" +
          "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}"
        );
    } catch (NotFoundException e) {
    }

    processClassLoading(ctClass);
    processResources(cp, ctClass);
  }

  /**
   * Adds __getLocalResource and __getLocalResourceAsStream, then points getResource,
   * getResourceAsStream and findResources at them or at the integration. Each of those three
   * rewrites is skipped on NotFoundException, but getParentResource must exist or the exception
   * propagates.
   */
  private void processResources(ClassPool cp, CtClass ctClass) throws CannotCompileException,
      NotFoundException {
    // add an empty getImportResource if the class lacks one
    try {
      ctClass.getDeclaredMethod("getImportResource");
    } catch (NotFoundException e) {
      // The stub keeps the call in __getLocalResource compiling on classes without
      // getImportResource; its null result sends the lookup on to the loaders list.
      ctClass.addMethod(CtNewMethod.make(
        "protected URL getImportResource(String name) {" +
        "  return null;" +
        "}", ctClass
      ));
    }

    // our own version of "getLocalResource", returning the first match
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
      "}", ctClass
    ));

    // Mirrors __getLocalResource but skips getImportResource; a replaced resource whose URL is
    // null or fails to open yields null rather than falling back to the loaders.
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
      "}", ctClass
    ));

    try {
      CtMethod m = ctClass.getDeclaredMethod("getResource");
      // The name first loses one leading and one trailing slash, so "/conf/app/" becomes
      // "conf/app". isNormalJdkOrder decides whether the parent is asked before or after the local
      // lookup, and each of the two sources is tried once.
      m.setBody(
        "{" +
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
        "}"
      );
    } catch (NotFoundException e) {
    }

    // fix "getResourceAsStream" the same way
    try {
      CtMethod m = ctClass.getDeclaredMethod("getResourceAsStream");
      m.setBody(
        "{" +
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
        "}"
      );
    } catch (NotFoundException e) {
    }

    try {
      CtMethod m = ctClass.getDeclaredMethod(
        "findResources",
        cp.get(new String[] {"java.lang.String"})
      );
      // Only a leading slash is removed, into a local copy; $1 is left untouched, so the original
      // body still sees the untrimmed name when the resource is not replaced.
      m.insertBefore(
        "{" +
        "  String name = $1;" +
        "  if (name.startsWith(\"/\"))" +
        "    name = name.substring(1);" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, name))" +
        "    return integration.findResources($0, name);" +
        "}"
      );
    } catch (NotFoundException e) {
    }

    // don't store parent resource lookups in the TimedCache
    ctClass.getDeclaredMethod("getParentResource").instrument(
      new ExprEditor() {
        public void edit(MethodCall m)
            throws CannotCompileException
        {
          // Each TimedCache.put call inside getParentResource becomes a no-op whose result is
          // null, so parent lookups are computed afresh and not stored.
          if(m.getClassName().equals("com.caucho.util.TimedCache") && m.getMethodName().equals("put")) {
            m.replace("{ $_ = null; }");
          }
        }
      }
    );
  }

  /**
   * Uses findClassImpl when the class declares it, otherwise findClass; only the chosen one is
   * prefixed.
   */
  private void processClassLoading(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String classFinderName = "findClass";
    try {
      ctClass.getDeclaredMethod("findClassImpl");
      classFinderName = "findClassImpl";
    } catch (NotFoundException e) {
      // fall back to findClass
    }

    // The prefix runs under the loader's lock. A class already loaded by this loader is returned
    // first, then a reloadable version is tried. If both give null, control continues into the
    // original body.
    ctClass.getDeclaredMethod(classFinderName).insertBefore(
      "{"+
      " synchronized ($0) {" +
      "    Class result =" +
      "      findLoadedClass($1);" +
      "    if (result != null)" +
      "      return result;" +
      "    result = " +
      "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "    if (result != null)" +
      "      return result;" +
      "}}"
    );
  }

}
