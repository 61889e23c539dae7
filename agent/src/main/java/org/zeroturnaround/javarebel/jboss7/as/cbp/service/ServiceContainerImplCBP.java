/*
 * Appends executor.shutdown() to the end of the instrumented class's shutdown method, so its
 * executor field is shut down whenever that method returns normally.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.service;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServiceContainerImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("shutdown").insertAfter("executor.shutdown();");
  }

}
