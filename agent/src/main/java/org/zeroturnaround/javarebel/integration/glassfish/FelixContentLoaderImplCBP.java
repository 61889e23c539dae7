package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Felix ContentLoaderImpl (the Felix inside GlassFish): its resource lookup serves a replaced
 * resource of the module's class loader before the bundle content.
 */
public class FelixContentLoaderImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod m = ctClass.getDeclaredMethod("getResource", cp.get(new String[] { String.class.getName() }));
    m.insertBefore(
        "{" +
        "  ClassLoader loader = (ClassLoader) getClassLoader();" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (loader != null && integration.isResourceReplaced(loader, $1))" +
        "    return integration.findResource(loader, $1);" +
        "}");
  }
}
