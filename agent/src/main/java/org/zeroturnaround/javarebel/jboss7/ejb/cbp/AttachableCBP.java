/*
 * Adds JrAttachable to the processed type's interfaces without adding any members, so its
 * instances can be cast to JrAttachable by the injected code.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrAttachable;

public class AttachableCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrAttachable.class.getName()));
  }
  
}
