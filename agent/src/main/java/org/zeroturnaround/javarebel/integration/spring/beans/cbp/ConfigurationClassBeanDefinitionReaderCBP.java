package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The definition of each configuration class carries that class under the attribute JrBeanReloader
 * reads, so a recompiled configuration class is checked on a reload. A class that cannot be loaded
 * leaves the attribute unset.
 */
public class ConfigurationClassBeanDefinitionReaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("loadBeanDefinitionsForConfigurationClass").insertAfter(
        "String name = $1.getBeanName();" +
        "if (name != null && this.registry.containsBeanDefinition(name)) {" +
        "  try {" +
        "    this.registry.getBeanDefinition(name).setAttribute(\"com.talnolio.jrebel.spring.configuration.class\"," +
        "        org.springframework.util.ClassUtils.forName($1.getMetadata().getClassName(), this.resourceLoader.getClassLoader()));" +
        "  } catch (Throwable e) {}" +
        "}");
  }
}
