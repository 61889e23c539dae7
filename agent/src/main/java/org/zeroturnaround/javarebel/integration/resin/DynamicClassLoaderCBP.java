/*
 * Rewrites a dynamic class loader class with Javassist so the JavaRebel integration can supply
 * classes and resources to it. Each constructor registers the new loader with the integration.
 * findClass first returns already loaded or reloadable classes. getResource and
 * getResourceAsStream get new bodies that search the parent either before or after a local lookup,
 * and the local lookup goes through two added private helpers that check replaced resources first.
 * findResources returns the integration's results for replaced names. The helpers are added before
 * the new bodies that call them are compiled.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DynamicClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the short names in the injected source, such as URL, ArrayList, Loader and
    // Integration, resolve when Javassist compiles it.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.caucho.loader");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      final String code =
        "org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
        "  .registerClassLoader($0," +
        "     new org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource($0));";
      // insertAfter runs this code at the end of every constructor, so registration happens once
      // the constructor body has finished; $0 is the loader being built.
      constructor.insertAfter(code);
    }

    // Return already loaded or reloadable classes before the loader's own lookup
    CtMethod m = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // The loader itself is the lock, and findLoadedClass is checked first so an already defined
    // class is returned instead of being looked up again; on two misses the original findClass
    // body runs.
    m.insertBefore(
      "{ synchronized ($0) {" +
      "    Class result =" +
      "      findLoadedClass($1);" +
      "    if (result != null)" +
      "      return result;" +
      "    result =" +
      "       org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
      "        .findReloadableClass($0, $1);" +
      "    if (result != null)" +
      "      return result;" +
      "}}"
    );

    // getDeclaredMethod looks only at this class, so a null-returning stub is added when
    // getImportResource is not declared here, letting __getLocalResource compile and fall through
    // to the loaders.
    try {
      ctClass.getDeclaredMethod("getImportResource");
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make(
          "protected URL getImportResource(String name) {" +
          "  return null;"+
          "}", ctClass));
    }
    // Lookup order is a replaced resource, then getImportResource, then each Loader in getLoaders
    // order; the first non-null URL wins, and a null loader list is treated as empty.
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
          "}", ctClass));
    // Unlike the URL helper, this skips getImportResource; a replaced resource whose URL is null
    // or fails to open gives null rather than falling back to the loaders.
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
          "}", ctClass));

    // When the class declares no getResource, the catch leaves the class unchanged.
    try {
      CtMethod m1 = ctClass.getDeclaredMethod("getResource");
      // One leading and one trailing slash are stripped, so "/a/b/" becomes "a/b". When
      // isNormalJdkOrder is true the parent is asked first, otherwise only after the local lookup
      // misses.
      m1.setBody(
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

    try {
      CtMethod m1 = ctClass.getDeclaredMethod("getResourceAsStream");
      // Same normalisation and parent ordering as getResource, but with streams.
      m1.setBody(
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
      // Selects the findResources overload taking a single String; the String class is cached in
      // stringClass on first use.
      CtMethod m1 = ctClass.getDeclaredMethod("findResources",
          cp.get(new String[]{
              (stringClass == null ? (stringClass = forClassName("java.lang.String")) : stringClass).getName()
          })
      );
      // Only a leading slash is stripped, and only into a local copy, so for names that are not
      // replaced the original body runs with the unchanged argument.
      m1.insertBefore(
          "{" +
          "  String name = $1;" +
          "  if (name.startsWith(\"/\"))" +
          "    name = name.substring(1);" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, name))" +
          "    return integration.findResources($0, name);" +
          "}");
    } catch (NotFoundException e) {
    }
  }

  /**
   * Cached Class for java.lang.String, filled lazily by process.
   */
  static Class stringClass;

  /**
   * A ClassNotFoundException becomes a NoClassDefFoundError carrying the same message.
   */
  static Class forClassName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
