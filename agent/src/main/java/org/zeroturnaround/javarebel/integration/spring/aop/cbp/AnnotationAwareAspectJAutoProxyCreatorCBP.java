/*
 * Rewrites the AspectJ auto-proxy creator so each class event it receives is passed on to its
 * aspectJAdvisorsBuilder. That builder is cast to JrBeanFactoryAspectJAdvisorsBuilder and asked to
 * rebuild aspects for the changed class. Classes without that field are left unchanged. An empty
 * onClassEvent is first added to the superclass so that the generated override's super call
 * compiles.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.spring.aop.JrBeanFactoryAspectJAdvisorsBuilder;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationAwareAspectJAutoProxyCreatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrBeanFactoryAspectJAdvisorsBuilder.class.getName());
    if (!JavassistUtil.hasDeclaredField(ctClass, "aspectJAdvisorsBuilder")) {
      return;
    }    
    
    addStubForMethodImplementedInSuperClassCBP(ctClass);
    
    // Runs the superclass handler first, then skips the rebuild while the builder field is still
    // null.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" + 
      "  super.onClassEvent(eventType, clazz);" + 
      "  if (aspectJAdvisorsBuilder != null) {" + 
      "    ((JrBeanFactoryAspectJAdvisorsBuilder) aspectJAdvisorsBuilder).jrRebuildAspects(clazz);" + 
      "  }" + 
      "}", ctClass));    
    
  }

  /**
   * Changes the superclass CtClass, not the one being processed; the stub has an empty body, so
   * the super call does nothing.
   */
  private void addStubForMethodImplementedInSuperClassCBP(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtClass abstractAutoProxyCreator = ctClass.getSuperclass();
    abstractAutoProxyCreator.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class beanClass) {}", 
             abstractAutoProxyCreator));
  } 
}
