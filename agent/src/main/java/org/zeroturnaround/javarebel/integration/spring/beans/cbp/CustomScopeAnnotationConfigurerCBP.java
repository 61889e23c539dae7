/*
 * Makes CustomScopeAnnotationConfigurer implement JrBeanFactoryPostProcessor by adding
 * jrPostProcessBeanFactory. For each bean name that is a key of the changedBeans map, that method
 * looks up the factory's bean definition and passes it to the configurer's own
 * registerJsfCdiToSpring.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Implements {@link JrBeanFactoryPostProcessor} in CustomScopeAnnotationConfigurer
 * so that changed bean definitions are registered again.
 */
public class CustomScopeAnnotationConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans.factory.config.ConfigurableListableBeanFactory");
    ctClass.addInterface(cp.get(JrBeanFactoryPostProcessor.class.getName()));
    // Javassist compiles this source without generics, hence the raw Map and Iterator and the
    // String cast. The imports above let the short names resolve.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void jrPostProcessBeanFactory(ConfigurableListableBeanFactory factory, Map changedBeans) {"
        + "  for (Iterator it = changedBeans.keySet().iterator(); it.hasNext(); ) {"
        + "    String beanName = (String) it.next();"
        + "    registerJsfCdiToSpring(factory.getBeanDefinition(beanName));"
        + "  }"
        + "}", ctClass));
  }

}
