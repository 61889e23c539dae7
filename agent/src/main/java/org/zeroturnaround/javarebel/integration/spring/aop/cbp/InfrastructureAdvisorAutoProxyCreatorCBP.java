/*
 * Rewrites a class's bytecode so that it also implements JrBeanPostProcessor, adding no methods.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.springframework.beans.JrBeanPostProcessor;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InfrastructureAdvisorAutoProxyCreatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The interface is looked up in the given class pool, so it must be findable there; otherwise
    // cp.get throws and process passes the exception on.
    ctClass.addInterface(cp.get(JrBeanPostProcessor.class.getName()));
  }

}
