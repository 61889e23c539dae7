/*
 * Instruments a class loader class so that each instance registers with the integration factory,
 * asks the factory for reloadable classes and replaced resources before doing its own lookup, and
 * exposes its resources through the added ClassResourceSource methods. process first adds the
 * interface and the constructor hooks; processFinding, processUpdating and processInstrumentation
 * then patch methods in turn. The patches for findResource, findResources, addClassFinder,
 * addClassFinderFirst, close and doPreProcess are skipped when the class does not declare that
 * method. When doPreProcess exists, the loader also becomes a bytecode processor that runs it on
 * the classes it defines itself.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GenericClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // classForName resolves the interface through this processor's own loader, so a missing
    // interface fails at once with NoClassDefFoundError; only its name is handed to the pool.
    ctClass.addInterface(cp.get(classForName("org.zeroturnaround.javarebel.ClassResourceSource").getName()));

    CtConstructor[] constructors = ctClass.getConstructors();

    // The check uses getClass() at run time, so instances whose actual class name starts with
    // weblogic.servlet.jsp never register. The loader is passed twice, once as the loader and once
    // as its own resource source.
    String insertAfterString = 
      "if (!getClass().getName().startsWith(\"weblogic.servlet.jsp\"))" +
      "  IntegrationFactory.getInstance().registerClassLoader(this, this);";

    // Every constructor gets the hook, so registration happens whichever constructor builds the
    // loader.
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      constructor.insertAfter(insertAfterString);
    }

    processFinding(cp, ctClass);
    processUpdating(ctClass);
    processInstrumentation(cp, ctClass);

  }

  private void processFinding(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    // getMethod is given a descriptor and is not guarded, so findClass(String) must be present.
    // The prefix returns an already defined class first, then the factory's reloadable class, and
    // only falls through to the original body when both are null. Locking $0 keeps the two checks
    // atomic for this loader.
    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore("" +
        "{" +
        " synchronized ($0) {" +
        "   Class result = " +
        "     findLoadedClass($1);" +
        "   if (result != null)" +
        "     return result;" +
        "   result =" +
        "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "   if (result != null)" +
        "     return result;" +
        "}}");
    
    // findResource and findResources are patched alike: when the factory reports the name as
    // replaced, its answer is returned and the original lookup is skipped.
    try {
      CtMethod m = ctClass.getDeclaredMethod("findResource", cp.get(new String[]{ classForName("java.lang.String").getName()}));
  
      m.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // ignore
    }

    try {
      CtMethod m = ctClass.getDeclaredMethod("findResources", cp.get(new String[]{ classForName("java.lang.String").getName()}));
  
      m.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResources($0, $1);" +
          "}");

    } catch (NotFoundException e) {
      // ignore
    }
    // The three added methods implement ClassResourceSource. The local variants go through
    // findResource and findResources, so they pass through the replacement prefix wherever it was
    // inserted.
    ctClass.addMethod(CtNewMethod.make("" +
        "public Resource getClassResource(String className) {" +
        "  return ResourceUtil.getClassResource(this, className);" +
        "}"
        ,ctClass));

    ctClass.addMethod(CtNewMethod.make("" +
        "public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(findResource(name));" +
        "}"
    ,ctClass));
    
    ctClass.addMethod(CtNewMethod.make("" +
        "public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(findResources(name));" +
        "}"
    ,ctClass));


  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the original as its
   * cause, so callers need no catch.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // initCause returns Throwable, hence the cast back before throwing.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * Each of the three methods is looked up and patched on its own, so a missing one does not stop
   * the others. After a normal return, the loader is reinitialized with the factory.
   */
  private void processUpdating(CtClass ctClass) throws CannotCompileException {

    try {
      CtMethod addClassFinderMethod = ctClass.getDeclaredMethod("addClassFinder");
      addClassFinderMethod.insertAfter("{" +
          "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    }
    catch (NotFoundException e) {
    }

    try {
      CtMethod addClassFinderFirstMethod = ctClass.getDeclaredMethod("addClassFinderFirst");
      addClassFinderFirstMethod.insertAfter("{" +
          "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    }
    catch (NotFoundException e) {
    }

    try {
      CtMethod closeMethod = ctClass.getDeclaredMethod("close");
      closeMethod.insertAfter("{" +
          "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    }
    catch (NotFoundException e) {
    }

  }

  private void processInstrumentation(ClassPool cp, CtClass ctClass) throws CannotCompileException {

    // Without a doPreProcess method there is nothing to instrument
    try {      
      ctClass.getDeclaredMethod("doPreProcess");
      
      // The interface is added only after the doPreProcess lookup succeeds, so loaders without
      // that method are never declared bytecode processors.
      ctClass.addInterface(cp.get(classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor").getName()));

      CtConstructor[] constructors = ctClass.getConstructors();
      
      for (int i = 0; i < constructors.length; i++) {
        CtConstructor constructor = constructors[i];
        // Every new instance adds itself as an integration processor, matching the process method
        // added below.
        constructor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, true);");
      }
      
      // Only classes of this same loader go to doPreProcess, with slashes turned into dots, so
      // a/b/C becomes a.b.C. For any other loader the bytecode is returned unchanged.
      CtMethod method = CtNewMethod.make("" +
          "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
          "  if (cl == $0) {" +
          "    bytecode = doPreProcess(bytecode, classname.replace('/', '.'));" +
          "  }" +
          "  return bytecode;" +
          "}"
          ,ctClass);
      ctClass.addMethod(method);
    
    
    } catch (NotFoundException e) {
      // Nothing to do
    }


  }

}
