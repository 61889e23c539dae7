/*
 * Instruments a web application class loader class with Javassist so it works with the reloading
 * integration. process runs its steps in a fixed order: register the loader after start,
 * unregister it before stop, reinitialize it before repositories or jars are added, short-circuit
 * class and resource lookups, disable the resource cache in findResourceInternal, and, for loaders
 * holding byteCodePreprocessors, add a process method that runs them. The steps for start,
 * findClass, findLoadedResource and findResourceInternal throw NotFoundException when their method
 * is absent, which aborts the whole run; the other steps are skipped when their member is missing.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class WebappClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {

  /**
   * The packages are imported before any step so that the injected source can name
   * IntegrationFactory, Integration and ResourceUtil without qualification.
   */
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    processStart(cp, ctClass);
    processStop(cp, ctClass);
    processReinit(cp, ctClass);
    processFinders(cp, ctClass);
    disableResourceCache(cp, ctClass);
    processBytecodeProcessors(cp, ctClass);
  }

  private void processStart(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Adds the generic package so that FindResourceClassResourceSource resolves in the injected
    // code.
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    {
      String bodyCode = "{";
      bodyCode += "   IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));";
      bodyCode += "}";
      // insertAfter places the code before each normal return of start, so the loader ($0) is
      // registered only after start completes without throwing.
      ctClass.getDeclaredMethod("start").insertAfter(bodyCode);
    }

  }

  private void processStop(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Unregister at stop
    try {
      // insertBefore runs the unregistration before any of stop's own code; a loader without a
      // declared stop is left as it is.
      ctClass.getDeclaredMethod("stop").insertBefore("{  IntegrationFactory.getInstance().unregisterClassLoader($0);}");
    } catch (NotFoundException nf) { /* no need */ }
  }

  // Each repository or jar addition reinitializes the class loader; every method is optional
  private void processReinit(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      // Passing parameter types through cp.get matches only the overload that takes one URL.
      CtMethod addRepositorySignature = ctClass.getDeclaredMethod("addRepository", cp.get(new String[]{"java.net.URL"}));
      String bodyCode = "{";
      bodyCode += "  IntegrationFactory.getInstance().reinitializeClassLoader($0);";
      bodyCode += "}";
      addRepositorySignature.insertBefore(bodyCode);
    } catch (NotFoundException nf) { /* no need */ }

    try {
      // Matches only the overload that takes a String and a File; each overload found gets the
      // same reinitialization call.
      CtMethod addRepositorySignature = ctClass.getDeclaredMethod("addRepository", cp.get(new String[]{"java.lang.String", "java.io.File"}));
      String bodyCode = "{";
      bodyCode += "  IntegrationFactory.getInstance().reinitializeClassLoader($0);";
      bodyCode += "}";
      addRepositorySignature.insertBefore(bodyCode);
    } catch (NotFoundException nf) { /* no need */ }

    try {
      // Lookup by name alone ignores parameters; when several addJar overloads exist, Javassist
      // returns one of them and only that one is instrumented.
      CtMethod addRepositorySignature = ctClass.getDeclaredMethod("addJar");
      String bodyCode = "{";
      bodyCode += "  IntegrationFactory.getInstance().reinitializeClassLoader($0);";
      bodyCode += "}";
      addRepositorySignature.insertBefore(bodyCode);
    } catch (NotFoundException nf) { /* no need */ }
  }

  private void processFinders(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Synchronize on the class name when the loader has clearReferencesLogFactoryRelease, otherwise on the loader
    String syncParam = "$0";
    try {
      ctClass.getDeclaredField("clearReferencesLogFactoryRelease");
      // intern() yields one shared String per name, so threads loading the same class serialize
      // while threads loading different names proceed in parallel.
      syncParam = "$1.intern()";
    } catch (NotFoundException nf) { /* no need */ }

    {
      // getMethod also finds an inherited findClass and, unlike the lookups further down, throws
      // when there is none.
      CtMethod finder = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");

      // Classes already defined by this loader come first, then the integration's reloadable
      // class. Only when both are null does the original findClass body run, outside the lock.
      StringBuffer result = new StringBuffer();
      result.append("{ ");
      result.append("synchronized (").append(syncParam).append(") {");
      result.append("    Class result =");
      result.append("      findLoadedClass($1);");
      result.append("    if (result != null)");
      result.append("      return result;");
      result.append("    result = ");
      result.append("      IntegrationFactory.getInstance().findReloadableClass($0, $1);");
      result.append("    if (result != null)");
      result.append("      return result;");
      result.append("}}");
      finder.insertBefore(result.toString());
    }

    try {
      // When the integration reports the resource as replaced, its URL is returned and the
      // loader's own search is bypassed.
      CtMethod findResource = ctClass.getDeclaredMethod("findResource", cp.get(new String[]{String.class.getName()}));
      String bodyCode = "{";
      {
        bodyCode += "  Integration integration = IntegrationFactory.getInstance();";
        bodyCode += "  if (integration.isResourceReplaced($0, $1))";
        bodyCode += "    return integration.findResource($0, $1);";
      }
      bodyCode += "}";
      findResource.insertBefore(bodyCode);
    } catch (NotFoundException nf) { /* no need */ }

    try {
      // Same rule as for findResource, applied to the enumeration of all matching URLs.
      CtMethod findResources = ctClass.getDeclaredMethod("findResources", cp.get(new String[]{String.class.getName()}));
      String bodyCode = "{";
      {
        bodyCode += "  Integration integration = IntegrationFactory.getInstance();";
        bodyCode += "  if (integration.isResourceReplaced($0, $1))";
        bodyCode += "    return integration.findResources($0, $1);";
      }
      bodyCode += "}";
      findResources.insertBefore(bodyCode);
    } catch (NotFoundException nf) { /* no need */ }

    CtMethod findLoadedResourceMethod = ctClass.getDeclaredMethod("findLoadedResource");
    String bodyCode = "{";
    {
      bodyCode += "   java.net.URL url = findResource($1);";
      bodyCode += "  return ResourceUtil.asInputStream(url);";
    }
    bodyCode += "}";
    // setBody discards the original body entirely: the lookup now goes through the instrumented
    // findResource, and ResourceUtil turns the URL into a stream.
    findLoadedResourceMethod.setBody(bodyCode);
  }

  private void disableResourceCache(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Only the overload taking two Strings is rewritten; instrument hands every method call in its
    // body to ResourceCacheEditor.
    CtMethod findResourceInternalMethod = ctClass.getDeclaredMethod("findResourceInternal", cp.get(new String[]{String.class.getName(), String.class.getName()}));
    findResourceInternalMethod.instrument(new ResourceCacheEditor(this));
  }

  private void processBytecodeProcessors(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Only for loaders that keep a list of byteCodePreprocessors
    try {
      // Works only as a presence test; NotFoundException skips everything below.
      ctClass.getDeclaredField("byteCodePreprocessors");

      // The loader class becomes a ClassBytecodeProcessor, and each constructor registers the new
      // instance through addIntegrationProcessor once the constructor finishes.
      ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
      for (CtConstructor constructor : ctClass.getConstructors()) {
        constructor.insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor($0, true);");
      }


      // Defines the interface in the pool so that the generated process method can compile calls
      // to preprocess; only its signature is declared here.
      CtClass preProcessorInterface = cp.makeInterface("com.sun.appserv.BytecodePreprocessor");
      CtMethod preProcessorMethod = CtNewMethod.make("public abstract byte[] preprocess(String paramString, byte[] paramArrayOfByte);", preProcessorInterface);
      preProcessorInterface.addMethod(preProcessorMethod);

      cp.importPackage("java.util");
      // Acts only when the given loader is this loader and the list is non-empty. Each
      // preprocessor gets the class name plus ".class" and the previous preprocessor's output, so
      // with A then B the result is B(A(bytes)). Otherwise the bytes are returned unchanged.
      CtMethod processMethod = CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
              + "   if (this.equals(cl) && !(this.byteCodePreprocessors.isEmpty())) {"
              + "     String resourceName = classname + \".class\";"
              + "    for (Iterator i = this.byteCodePreprocessors.iterator(); i.hasNext(); ) {"
              + "       com.sun.appserv.BytecodePreprocessor preprocessor = (com.sun.appserv.BytecodePreprocessor)i.next();"
              + "       bytecode = preprocessor.preprocess(resourceName, bytecode);"
              + "     }"
              + "   }"
              + "   return bytecode; }", ctClass);
      ctClass.addMethod(processMethod);
    } catch (NotFoundException nf) { /* no need */ }
  }
}
