/*
 * Adds JrAttachable to the interfaces of the processed class and does nothing else; no method
 * bodies are added here, and the interface type is resolved through the given ClassPool.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrAttachable;

/**
 * Makes the class implement {@link JrAttachable}.
 */
public class AttachableCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrAttachable.class.getName()));
  }
}
