/*
 * Javassist processor that makes the processed class implement JrMBeanRegistrationSupport and adds
 * an int getter and setter for its registration setting. Which bodies are generated depends on
 * whether the class declares a field named registrationPolicy.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.beans.JrMBeanRegistrationSupport;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MBeanRegistrationSupportCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the generated setter at the enum branch name RegistrationPolicy unqualified.
    cp.importPackage("org.springframework.jmx.support");
    
    ctClass.addInterface(cp.get(JrMBeanRegistrationSupport.class.getName()));
    // With registrationPolicy, the int is the enum's ordinal: setting 1 picks
    // RegistrationPolicy.values()[1], and an ordinal outside the constants' range throws
    // ArrayIndexOutOfBoundsException.
    if(JavassistUtil.hasDeclaredField(ctClass, "registrationPolicy")) {
      ctClass.addMethod(CtMethod.make("public int jrGetRegistrationBehavior() { return registrationPolicy.ordinal(); }", ctClass));
      ctClass.addMethod(CtMethod.make("public void jrSetRegistrationBehavior(int ordinal) { registrationPolicy = RegistrationPolicy.values()[ordinal]; }", ctClass));  
    }else {
      // Otherwise the int is copied straight to and from a field named registrationBehavior, which
      // the class must declare or CtMethod.make throws CannotCompileException.
      ctClass.addMethod(CtMethod.make("public int jrGetRegistrationBehavior() { return registrationBehavior; }", ctClass));
      ctClass.addMethod(CtMethod.make("public void jrSetRegistrationBehavior(int ordinal) { registrationBehavior = ordinal; }", ctClass));
    }
  }

}
