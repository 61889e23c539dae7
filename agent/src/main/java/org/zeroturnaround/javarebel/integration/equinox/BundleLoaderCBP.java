package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Equinox BundleLoader: a bundle imports only what its manifest names, but patched classes in it
 * call the agent's own classes, so those are loaded from the system class loader that holds the
 * agent.
 */
public class BundleLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("findClass", cp.get(new String[] { String.class.getName() }));
    m.insertBefore(
        "{" +
        "  if ($1.startsWith(\"org.zeroturnaround.\"))" +
        "    return ClassLoader.getSystemClassLoader().loadClass($1);" +
        "}");
  }
}
