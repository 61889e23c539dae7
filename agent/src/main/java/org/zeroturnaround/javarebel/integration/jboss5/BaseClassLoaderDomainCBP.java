/*
 * Replaces the bodies of the domain's two export lookups, one for classes and one for resources.
 * The new bodies walk the registered class loaders in order, cache the first hit and blacklist
 * names that no loader exports. The class-cache entry format depends on whether a nested
 * ClassCacheItem type exists. That type is probed once before the source is built, so one
 * processor serves both cache layouts.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderDomainCBP extends JavassistClassBytecodeProcessor
{

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception
  {
    cp.importPackage("org.jboss.classloader.spi");
    cp.importPackage("org.jboss.classloader.spi.base");
    cp.importPackage("org.jboss.classloader.plugins");
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    // The probe decides which source text is compiled: cache entries wrapped in ClassCacheItem, or
    // the exported loader stored directly.
    boolean useMoreEfficientClassCaching = false;
    try
    {
      cp.get("org.jboss.classloader.spi.base.BaseClassLoaderDomain$ClassCacheItem");
      useMoreEfficientClassCaching = true;
    }
    catch (NotFoundException e)
    {
      // no ClassCacheItem: the cache holds loaders directly
    }

    CtMethod findLoaderInExportsMethod = ctClass.getDeclaredMethod(
      "findLoaderInExports",
      cp.get(new String[]{"org.jboss.classloader.spi.base.BaseClassLoader", String.class.getName(), boolean.class.getName()}));


    // setBody discards the original body; $2 is the class name. canCache and canBlackList stay
    // false once any loader seen so far has a null or refusing policy. For example, with loaders A
    // (cacheable), B (not cacheable) and C holding the class, C is returned but not cached. A name
    // found nowhere is blacklisted only if every policy allowed it, so later calls return null at
    // the blacklist check without walking the loaders.
    findLoaderInExportsMethod.setBody(
      "{"
      + (useMoreEfficientClassCaching ?
      "   BaseClassLoaderDomain$ClassCacheItem item = (BaseClassLoaderDomain$ClassCacheItem) globalClassCache.get($2);"
      + "   if (item != null) {"
      + "     Loader loader = item.loader;"
      + "     if (loader != null) {"
      + "        return loader;"
      + "     }"
      + "   }"
      : "   Loader loader = (Loader) globalClassCache.get($2);"
      + "   if (loader != null) {"
      + "      return loader;"
      + "   }")
      + "   if (globalClassBlackList.containsKey($2)) {"
      + "      return null;"
      + "   }"
      + "   boolean canCache = true;"
      + "   boolean canBlackList = true;"
      + "   for (Iterator i = classLoaders.iterator(); i.hasNext();) {"
      + "      ClassLoaderInformation info = (ClassLoaderInformation) i.next();"
      + "       BaseDelegateLoader exported = info.getExported();"
      + "      BaseClassLoaderPolicy loaderPolicy = exported.getPolicy();"
      + "      if (loaderPolicy == null || loaderPolicy.isCacheable() == false)"
      + "         canCache = false;"
      + "      if (loaderPolicy == null || loaderPolicy.isBlackListable() == false)"
      + "         canBlackList = false;"
      + "      if (exported.getResource($2) != null) {"
      + "         if (canCache) {"
      + "            globalClassCache.put($2, "
      + (useMoreEfficientClassCaching ? "new BaseClassLoaderDomain$ClassCacheItem($0, (Loader) exported)" : "exported")
      + ");"
      + "         }"
      + "         return exported;"
      + "      }"
      + "   }"
      + "   if (canBlackList) {"
      + "      globalClassBlackList.put($2, $2);"
      + "   }"
      + "   return null;"
      + "}");




    CtMethod getResourceFromExportsMethod = ctClass.getDeclaredMethod(
      "getResourceFromExports",
      cp.get(new String[]{"org.jboss.classloader.spi.base.BaseClassLoader", String.class.getName(), boolean.class.getName()}));

    // Mirrors the class lookup for resource URLs, using globalResourceCache,
    // globalResourceBlackList and the same sticky flags; the first exported loader that returns a
    // non-null URL wins.
    getResourceFromExportsMethod.setBody("{" +
      "   URL result = globalResourceCache.get($2);" +
      "   if (globalResourceBlackList.containsKey($2)) {" +
      "      return null;" +
      "   }" +
      "   boolean canCache = true;" +
      "   boolean canBlackList = true;" +
      "   for (Iterator i = classLoaders.iterator(); i.hasNext();) {" +
      "      ClassLoaderInformation info = (ClassLoaderInformation) i.next();" +
      "      BaseDelegateLoader loader = info.getExported();" +
      "      BaseClassLoaderPolicy loaderPolicy = loader.getPolicy();" +
      "      if (loaderPolicy == null || loaderPolicy.isCacheable() == false)" +
      "         canCache = false;" +
      "      if (loaderPolicy == null || loaderPolicy.isBlackListable() == false)" +
      "         canBlackList = false;" +
      "      result = loader.getResource($2);" +
      "      if (result != null) {" +
      "         if (canCache) {" +
      "            globalResourceCache.put($2, result);" +
      "         }" +
      "         return result;" +
      "      }" +
      "   }" +
      "   if (canBlackList) {" +
      "      globalResourceBlackList.put($2, $2);" +
      "   }" +
      "   return null;" +
      "}");

  }
}
