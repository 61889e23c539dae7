package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanDefinition;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes every bean definition a {@link JrBeanDefinition}: it records the constructor its bean was
 * made with and whether a class scan made it. Clearing resolved constructor arguments does nothing
 * here; RootBeanDefinitionCBP clears the fields that RootBeanDefinition holds.
 */
public class AbstractBeanDefinitionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanDefinition.class.getName()));
    ctClass.addField(CtField.make("private String jrUsedConstructorSignature;", ctClass));
    ctClass.addField(CtField.make("private boolean jrScanned;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public String getUsedConstructorSignature() { return jrUsedConstructorSignature; }", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void setUsedConstructorSignature(String signature) { jrUsedConstructorSignature = signature; }", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void setScanned(boolean scanned) { jrScanned = scanned; }", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void clearResolvedConstructorArguments() { }", ctClass));
  }
}
