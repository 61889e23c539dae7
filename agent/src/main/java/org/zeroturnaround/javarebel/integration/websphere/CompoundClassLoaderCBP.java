/*
 * Instruments a class loader class so that its instances register with the integration factory on
 * creation and unregister on dispose. They also ask the factory for reloadable classes and
 * replaced resources before their own lookups, and implement ClassResourceSource. A declared
 * preDefinePlugins field marks instrumentation support; only then does the class also become a
 * ClassBytecodeProcessor whose process method runs those plugins. process adds the interfaces
 * first and the generated process method last, with the creation, disposal, class and resource
 * patches in between.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader ccl, CtClass ctClass) throws Exception {

    classPool.importPackage("java.util");
    classPool.importPackage("java.net");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel.support");

    // The flag is computed once and steers the second interface, the processor registration in the
    // constructors and the generated process method, so a class declared a ClassBytecodeProcessor
    // also receives the method that interface needs.
    boolean hasInstrumentationSupport = hasField(ctClass, "preDefinePlugins");
    
    ctClass.addInterface(classPool.get(classForName("org.zeroturnaround.javarebel.ClassResourceSource").getName()));
    if (hasInstrumentationSupport)
      ctClass.addInterface(classPool.get(classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor").getName()));
  
    processCreation(classPool, ctClass, hasInstrumentationSupport);
    processDisposing(ctClass);
    processClassLoading(ctClass);
    processResourceFinding(classPool, ctClass);
    processMultipleResourceFinding(classPool, ctClass);
    if (hasInstrumentationSupport)
      implementClassBytecodeProcessor(ctClass);

  }

  private void processCreation(ClassPool classPool, CtClass ctClass, boolean hasInstrumentationSupport) throws CannotCompileException {
    StringBuffer afterCreationCode = new StringBuffer();

    // The cast to ClassResourceSource holds because process added that interface before this
    // method runs.
    afterCreationCode.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    if (hasInstrumentationSupport)
      afterCreationCode.append("IntegrationFactory.getInstance().addIntegrationProcessor($0, true);");

    // Each cache field is reassigned only when the class itself declares it, so the generated code
    // never names an absent field.
    if (hasField(ctClass, "badResources")){
      afterCreationCode.append("badResources = new " + classForName("org.zeroturnaround.javarebel.integration.util.NopSet").getName() + "();");
    }
    
    if (hasField(ctClass, "resourceRequestCache")) {
      afterCreationCode.append("resourceRequestCache = new " + classForName("org.zeroturnaround.javarebel.integration.util.NopMap").getName() + "();"); 
    }

    // All constructors get the same combined snippet, in this order: registration, processor
    // registration, then the field reassignments.
    CtConstructor[] constructors = ctClass.getConstructors();

    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      constructor.insertAfter(afterCreationCode.toString());
    }
  }

  private void processDisposing(CtClass ctClass) throws CannotCompileException {
    try {
      // Unregistering happens at the start of dispose, before the original body runs.
      CtMethod disposeMethod = ctClass.getDeclaredMethod("dispose");
      disposeMethod.insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
    }
    catch (NotFoundException e) {
      // A missing dispose is logged as an error but does not abort the rest of the
      // instrumentation.
      LoggerFactory.getInstance().error(e);
    }
  }

  private void processClassLoading(CtClass ctClass) throws CannotCompileException {
    try {
      // getMethod with a descriptor also finds an inherited findClass(String, boolean). If none
      // exists, the class-loading prefix is skipped.
      CtMethod findClassMethod = ctClass.getMethod("findClass", 
          "(Ljava/lang/String;Z)Ljava/lang/Class;");

      // An already loaded class wins, then the factory's reloadable class. A
      // ClassNotFoundException from the factory is rethrown only when the boolean argument $2 is
      // true; otherwise the original method continues.
      findClassMethod.insertBefore("{" +
          "  Class result = findLoadedClass($1);" +
          "  if (result != null)" +
          "    return result;" +
          "  try {" +
          "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null)" +
          "      return result;" +
          "  }" +
          "  catch (java.lang.ClassNotFoundException e) {" +
          "    if ($2)" +
          "      throw e;" +
          "  }" +
          "}"
          );
    } catch (NotFoundException e) {
      // ignore
    }


    try {
      CtMethod localFindClassMethod = ctClass.getDeclaredMethod("localFindClass");
      // localFindClass gets only the factory lookup. Any ClassNotFoundException from it is
      // dropped, so the original search still runs.
      localFindClassMethod.insertBefore("{" +
          "  try {" +
          "    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null)" +
          "      return result;" +
          "  }" +
          "  catch (java.lang.ClassNotFoundException e) {" +
          "  }" +
          "}"
          );
    }
    catch (NotFoundException e) {
    }

    // For example, a.b.C maps to the resource a/b/C.class, looked up through this loader's
    // findResource and so through its replacement prefix when that was inserted.
    ctClass.addMethod(CtNewMethod.make("" +
        "public Resource getClassResource(String className) {" +
        "  return ResourceUtil.asResource(findResource(className.replace('.', '/') + \".class\"));" +
        "}"
    ,ctClass));


  }

  private void processResourceFinding(ClassPool classPool, CtClass ctClass)
      throws CannotCompileException {

    try {
      CtMethod m = ctClass.getDeclaredMethod("findResource", classPool.get(new String[]{ classForName("java.lang.String").getName()}));
      // For a name the factory reports as replaced, its URL is returned and the original lookup is
      // skipped.
      m.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // Unlike the optional hooks, a missing findResource is reported as an error, yet processing
      // continues.
      LoggerFactory.getInstance().error(e);
    }

    try {
      CtMethod localGetResourceAsStream = ctClass.getDeclaredMethod("localGetResourceAsStream");
      // For a replaced name, returns ResourceUtil.asRawInputStream of the factory's URL instead of
      // the loader's own stream.
      localGetResourceAsStream.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1)) {" +
          "    URL url = integration.findResource($0, $1);" +
          "    return ResourceUtil.asRawInputStream(url);" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
    }

    
    ctClass.addMethod(CtNewMethod.make("" +
    "public Resource getLocalResource(String name) {" +
    "  return ResourceUtil.asResource(findResource(name));" +
    "}"
    ,ctClass));
  }

  /**
   * Two shapes are supported: findResources(String, Vector), which fills its second argument, and,
   * only when that is not declared, findResources(String), which returns the factory's result
   * directly. getLocalResources is generated to match whichever one was found.
   */
  private void processMultipleResourceFinding(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod m = ctClass.getDeclaredMethod("findResources", classPool.get(new String[]{ 
          classForName("java.lang.String").getName(),
          classForName("java.util.Vector").getName()
          }));
      
      // For a replaced name, every element of the factory's Enumeration is appended to the
      // caller's Vector $2 and the original body is skipped; the Vector is not cleared first.
      m.insertBefore("{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1)) {" +
      "    for (Enumeration en = integration.findResources($0, $1); en.hasMoreElements() ;)" +
      "      $2.add(en.nextElement());" +
      "    return;" +
      "  }" +
      "}");
      
      // Starts from an empty Vector and lets the patched two-argument method fill it, so replaced
      // resources appear here as well.
      ctClass.addMethod(CtNewMethod.make("" +
          "public Resource[] getLocalResources(String name) {" +
          "  Vector result = new Vector();" +
          "  findResources(name, result);" +
          "  return ResourceUtil.asResources(result);" +
          "}"
          ,ctClass));
    } catch (NotFoundException e) {
      // If neither shape exists, getLocalResources is not added at all.
      try {
        CtMethod m = ctClass.getDeclaredMethod("findResources", classPool.get(new String[]{ 
            classForName("java.lang.String").getName() }));

        m.insertBefore("{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1))" +
      "    return integration.findResources($0, $1);" +
      "}");

        ctClass.addMethod(CtNewMethod.make("" +
            "public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil.asResources(findResources(name));" +
            "}"
            ,ctClass));
      } catch (NotFoundException e1) {
        // ignore
      }
      return;
    }
  }

  private void implementClassBytecodeProcessor(CtClass ctClass) throws CannotCompileException {
    // For classes defined by this loader when at least one plugin exists, the bytecode passes
    // through the plugins in list order, each receiving the previous output, so plugins P1 and P2
    // give P2(P1(bytes)). The CodeSource has a null location and no certificates. Classes of other
    // loaders come back unchanged.
    ctClass.addMethod(CtNewMethod.make("" +
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (cl == $0 && $0.preDefinePlugins.size() > 0) {" +
        "    java.security.CodeSource cs = new java.security.CodeSource(null, (java.security.cert.Certificate[]) null);" +
        "    for (int j = 0; j < $0.preDefinePlugins.size(); ++j) {" +
        "      com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin plugin = " +
        "        (com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin) $0.preDefinePlugins.get(j);" +
        "      bytecode = plugin.transformClass(classname, bytecode, cs, $0);" +
        "    }" +
        "  }" +
        "  return bytecode;" +
        "}"
    ,ctClass));
  }

  /**
   * Looks only at fields the class declares itself, not inherited ones, and turns the absence into
   * false instead of an exception.
   */
  private boolean hasField(CtClass clazz, String name) {
    try {
      clazz.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Turns ClassNotFoundException into an unchecked NoClassDefFoundError that carries it as its
   * cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
