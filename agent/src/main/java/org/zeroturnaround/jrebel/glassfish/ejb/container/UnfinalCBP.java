package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Drops final from the class and its methods, so a proxy can subclass it (BaseContainerCBP puts a
 * javassist proxy of MethodMap in front of the container's method map).
 */
public class UnfinalCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.setModifiers(ctClass.getModifiers() & ~Modifier.FINAL);
    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      ms[i].setModifiers(ms[i].getModifiers() & ~Modifier.FINAL);
    }
  }
}
