/*
 * Overrides jrReloadable in the FastClass generator with the shared reloadableCheck source over a
 * one-element array of its type field, so a reloadable type makes create bypass the class cache; a
 * null type counts as not reloadable.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A FastClass generator's subject is reloadable when its type is.
 */
public class FastClassGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(AbstractClassGeneratorCBP.reloadableCheck("new Class[] { type }"), ctClass));
  }
}
