package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Clears the pool before each get so that pooled instances are not reused.
 */
public class StrictMaxPoolCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("get");
    // Runs at the start of every get, so each call finds the pool empty whatever earlier releases
    // put back.
    method.insertBefore("pool.clear();");
  }
}
