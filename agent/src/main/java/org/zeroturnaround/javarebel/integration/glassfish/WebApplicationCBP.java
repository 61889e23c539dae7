package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * GlassFish WebApplication: when the application stops, its class loader is unregistered from the
 * integration so its classes are no longer watched.
 */
public class WebApplicationCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod m = ctClass.getDeclaredMethod("stop");
    m.insertAfter(
        "{" +
        "  ClassLoader loader = getClassLoader();" +
        "  if (loader != null)" +
        "    IntegrationFactory.getInstance().unregisterClassLoader(loader);" +
        "}");
  }
}
