/*
 * Turns the target class loader into its own bytecode processor and connects it to the reload
 * integration. Each constructor registers the new loader and adds one covered package. The added
 * process method hands bytecode to PatchByteCode.patch. doLoadClass first enrols the loader as the
 * processor for the requested class, then offers a reloadable version before its original lookup
 * runs.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Integration for NetBeans JarClassLoader.
 * Adds support for patching and adding new classes.
 */
public class NetbeansJarClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface has to be added before the code below is compiled, because the added process
    // method implements it and doLoadClass passes the loader itself where a processor is expected.
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    // register this classloader
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      constructor.insertAfter(
              "IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));" +
              "addCoveredPackages(Arrays.asList(new String[]{\"com.talnolio.javarebel\"}));");
    }

    // This is the one method the interface needs. It returns whatever PatchByteCode.patch makes of
    // the bytecode for the given class name.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { return org.netbeans.PatchByteCode.patch(bytecode, classname);}", ctClass));

    CtMethod m = ctClass.getMethod("doLoadClass", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");
    // $2 is the second String argument, used as the class name. A ClassNotFoundException from the
    // integration is swallowed and a null result falls through, so in both cases the original
    // doLoadClass body still runs.
    m.insertBefore("{" +
            "try {" +
            "\tIntegrationFactory.getInstance().addIntegrationProcessor($0, $2, $0);" +
            "\tClass c = IntegrationFactory.getInstance().findReloadableClass($0, $2);" +
            "\tif (c != null) return c;" +
            "} catch (ClassNotFoundException e) {}" +
            "}");
  }
}
