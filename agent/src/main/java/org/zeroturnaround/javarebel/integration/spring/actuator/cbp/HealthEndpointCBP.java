/*
 * Base processor that, inside the method named by its subclass, wraps each call to a method named
 * get. A result that implements JrBeanFactoryAware receives the bean factory taken from that
 * call's first argument. Classes without that method are skipped.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrBeanFactoryAware;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public abstract class HealthEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final String methodName;

  HealthEndpointCBP(String methodName) {
    this.methodName = methodName;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // $1 is the get call's first argument, and it must provide getAutowireCapableBeanFactory
    // returning a ConfigurableListableBeanFactory. Results that do not implement
    // JrBeanFactoryAware are returned unchanged.
    CBPs.process(cp, ctClass)
        .skipIfNoMethod(methodName)
        .importPackage("org.springframework.beans.factory.config")
        .importClass(JrBeanFactoryAware.class)
        .instrument(
            methodName,
            CBPs.replaceMethodCall(
              "get",
              "$_ = $proceed($$);"
              + "if ($_ instanceof JrBeanFactoryAware) {"
              + "  ConfigurableListableBeanFactory beanFactory = (ConfigurableListableBeanFactory) $1.getAutowireCapableBeanFactory();"
              + "  ((JrBeanFactoryAware) $_).jrSetBeanFactory(beanFactory);"
              + "}"));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.withKey(methodName);
  }

}
