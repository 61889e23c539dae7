/*
 * Overrides jrReloadable in the Enhancer with the shared reloadableCheck source, so the superclass
 * and any interfaces are all checked; a null interfaces array checks the superclass alone.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * An Enhancer's subject is reloadable when its superclass or one of its interfaces is.
 */
public class EnhancerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(AbstractClassGeneratorCBP.reloadableCheck(
        "interfaces == null ? new Class[] { superclass } : (Class[]) org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP.with(interfaces, superclass)"), ctClass));
  }

  /**
   * Copies the interfaces and appends c last, so two interfaces give a three-element array; a null
   * superclass entry is skipped by the check.
   */
  public static Object with(Class[] classes, Class c) {
    Class[] result = new Class[classes.length + 1];
    System.arraycopy(classes, 0, result, 0, classes.length);
    result[classes.length] = c;
    return result;
  }
}
