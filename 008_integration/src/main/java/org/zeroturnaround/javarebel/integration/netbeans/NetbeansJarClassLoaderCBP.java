/*
 * Rewrites a jar class loader with Javassist so it registers itself for class reloading, acts as
 * its own bytecode processor and checks for reloadable classes before its normal loading. process
 * first adds the processor interface, then a generated process(ClassLoader, String, byte[]) method
 * whose body depends on which PatchByteCode.patch overload exists, and finally a prefix on
 * doLoadClass that sends each request through the integration. The generated process method must
 * exist before doLoadClass passes $0 as a processor.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class NetbeansJarClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(
      ClassPool cp,
      ClassLoader cl,
      CtClass ctClass
  ) throws Exception {
    // These imports let the injected source strings below use short names such as
    // IntegrationFactory, Arrays and FindResourceClassResourceSource.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // implement ClassBytecodeProcessor interface
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    // After its own body, each constructor registers the new loader with a resource source built
    // on its findResource and adds one package to the covered packages.
    for(CtConstructor constructor : ctClass.getConstructors()) {
      constructor.insertAfter(
          "IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));" +
          "addCoveredPackages(Arrays.asList(new String[]{\"com.talnolio.javarebel\"}));"
      );
    }

    // check whether jar bytecode patching is available or not
    String additionalBytecode = null;
    CtClass patchClass = null;

    try {
      patchClass = cp.get("org.netbeans.PatchByteCode");

      // getMethod throws NotFoundException when the two-argument descriptor is absent, which
      // leaves additionalBytecode null so the single-argument check below runs; if PatchByteCode
      // itself is missing, patchClass stays null and both checks are skipped.
      patchClass.getMethod("patch", "([BLjava/lang/String;)[B");
      additionalBytecode = "return org.netbeans.PatchByteCode.patch($3, $1);";
    }
    catch (NotFoundException nfe) {}

    if (patchClass != null && additionalBytecode == null) {
      // fall back to the single-argument patch method

      try {
        patchClass.getMethod("patch", "([B)[B");

        // This only proves the field exists; without it, NotFoundException leaves the body unset.
        // The generated code caches in that field whether a META-INF/.bytecodePatched resource is
        // found, so the lookup runs once per loader.
        ctClass.getDeclaredField("patchingBytecode");

        additionalBytecode =
          "if (patchingBytecode == null) " +
          "  { patchingBytecode = Boolean.valueOf(findResource(\"META-INF/.bytecodePatched\") != null); } " +
          "if (Boolean.TRUE.equals(patchingBytecode)) {" +
          "   return org.netbeans.PatchByteCode.patch($3);" +
          "} " +
          "return bytecode;";
      }
      catch (NotFoundException nfe) {}
    }

    // if we didn't find it, just return unpatched bytecode
    if (additionalBytecode == null) {
      // Any failed probe ends here, so the generated process method returns the bytecode it was
      // given unchanged.
      additionalBytecode = "return $3;";
    }

    CtMethod processMethod = CtNewMethod.make(
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
      additionalBytecode +
      "}",
      ctClass
    );
    ctClass.addMethod(processMethod);

    CtMethod method = ctClass.getMethod("doLoadClass", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");

    // Inside doLoadClass, $0 is the loader and $2 the class name. A non-null reloadable class
    // returns early; a null result or a swallowed ClassNotFoundException lets the original body
    // load the class.
    method.insertBefore("{" +
                        "try {" +
                        "	IntegrationFactory.getInstance().addIntegrationProcessor($0, $2, $0);" +
                        "	Class c = IntegrationFactory.getInstance().findReloadableClass($0, $2);" +
                        "	if (c != null) return c;" +
                        "} catch (ClassNotFoundException e) {}" +
                        "}");

  }

}
