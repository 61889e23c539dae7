/*
 * Makes the advisors builder implement JrBeanFactoryAspectJAdvisorsBuilder, so the proxy creator
 * can call jrRebuildAspects on it without reflection. When advisorFactory reports the given class
 * as an aspect, aspectBeanNames is set to null, dropping the cached aspect names. Any other class
 * leaves the field as it is.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.aop.JrBeanFactoryAspectJAdvisorsBuilder;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanFactoryAspectJAdvisorsBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanFactoryAspectJAdvisorsBuilder.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make("private void jrForceRecreationOfAspectJAdvisors() {" +
        "  aspectBeanNames = null;" +
        "}", ctClass));    

    ctClass.addMethod(CtNewMethod.make("public void jrRebuildAspects(Class clazz){" + 
        "  if (this.advisorFactory.isAspect(clazz)) {" + 
        "    jrForceRecreationOfAspectJAdvisors();" + 
        "  }" + 
        "}", ctClass));    
  }
}
