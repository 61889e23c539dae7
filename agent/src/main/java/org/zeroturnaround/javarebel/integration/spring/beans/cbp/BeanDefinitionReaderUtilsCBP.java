package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Passes each generated bean name (for beans without an id) to the XmlBeanDefinitionManager, which
 * tracks it on the XML file being read.
 */
public class BeanDefinitionReaderUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("generateBeanName", new CtClass[] {
        cp.get("org.springframework.beans.factory.config.BeanDefinition"),
        cp.get("org.springframework.beans.factory.support.BeanDefinitionRegistry"),
        CtClass.booleanType });
    m.insertAfter("$_ = " + XmlBeanDefinitionManager.class.getName() + ".generatedName($1, $2, $3, $_);");
  }
}
