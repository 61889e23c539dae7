/*
 * Makes the class BeanFactoryAware and BeanNameAware so the container hands it its factory and
 * bean name, which it stores in added fields. After afterPropertiesSet it passes the instance, a
 * per-instance map and both stored values to PropertiesFactoryBeanHelper.registerProperties.
 * Spring's lifecycle calls the setters before afterPropertiesSet, so the values are set by then
 * when the bean is container-managed.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PropertiesFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans");
    
    // Created once per instance and handed to the helper on each afterPropertiesSet call, so
    // entries persist across calls.
    ctClass.addField(CtField.make("private final Map monitoredResources = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private BeanFactory __beanFactory;", ctClass));
    ctClass.addField(CtField.make("private String __beanName;", ctClass));
    
    // Each added interface is paired with its setter so the class implements the interface's
    // method.
    ctClass.addInterface(cp.get(BeanFactoryAware.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public void setBeanFactory(BeanFactory beanFactory) {" +
        "  __beanFactory = beanFactory;" +
        "}", ctClass));
    ctClass.addInterface(cp.get(BeanNameAware.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public void setBeanName(String name) {" +
        "  __beanName = name;" +
        "}", ctClass));
    
    // insertAfter runs only when afterPropertiesSet returns normally; if it throws, nothing is
    // registered.
    ctClass.getDeclaredMethod("afterPropertiesSet")
      .insertAfter("PropertiesFactoryBeanHelper.registerProperties($0, monitoredResources, __beanFactory, __beanName);");
  }
  
}
