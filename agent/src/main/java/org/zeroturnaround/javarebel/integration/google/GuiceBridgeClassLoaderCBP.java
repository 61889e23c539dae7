package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Guice's BridgeClassLoader sees only Guice and the user's loader; proxies it defines may call the
 * agent's classes (through patched code), which are loaded from the system class loader.
 */
public class GuiceBridgeClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] { String.class.getName(), "boolean" }));
    m.insertBefore(
        "{" +
        "  if ($1.startsWith(\"org.zeroturnaround.\"))" +
        "    return ClassLoader.getSystemClassLoader().loadClass($1);" +
        "}");
  }
}
