/*
 * Lets a composite health indicator pick up health indicator beans that appear after startup. Each
 * instance registers itself as a bean change listener when it is built. It gets its bean factory
 * through jrSetBeanFactory, which HealthEndpointCBP calls on results that implement
 * JrBeanFactoryAware. Until that happens, change events are ignored.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.BeanChangeEvent;
import org.springframework.beans.JrBeanEventListener;
import org.springframework.beans.JrBeanReloader;
import org.springframework.boot.JrBeanFactoryAware;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CompositeHealthIndicatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // For each changed class that is a HealthIndicator subtype, the listener asks the factory for
    // that class's bean names, passing false both for including non-singletons and for allowing
    // eager init. It then puts each name that is not already a key in indicators. Existing entries
    // are never replaced or removed: a changed class backed by bean fooIndicator adds that entry
    // only if it was absent.
    CBPs.process(cp, ctClass)
        .importPackage("java.util")
        .importPackage("org.springframework.beans.factory.config")
        .importClass(JrBeanReloader.class)
        .importClass(BeanChangeEvent.class)
        .addInterface(JrBeanEventListener.class)
        .addInterface(JrBeanFactoryAware.class)
        .addLoggerField("jrLogger", "Spring-Boot-Actuator")
        .addField("private volatile ConfigurableListableBeanFactory __beanFactory;")
        .addMethod("public void jrSetBeanFactory(ConfigurableListableBeanFactory beanFactory) {"
            + "  __beanFactory = beanFactory;"
            + "}")
        .insertAfterLeafCtors("{"
            + "  JrBeanReloader.addSpringBeanEventListener(this);" 
            + "}")
        .addMethod("public void beansMayHaveChanged(BeanChangeEvent event) {" 
            + "  java.util.Set classes = event.classes;" 
            + "  if (__beanFactory == null)" 
            + "    return;"
            + "  Class indicatorClass = org.springframework.boot.actuate.health.HealthIndicator.class; "
            + "  for (Iterator iter = classes.iterator(); iter.hasNext(); ) {"
            + "    Class klass = (Class)iter.next();"
            + "    if (indicatorClass.isAssignableFrom(klass)) {"
            + "      String[] names = __beanFactory.getBeanNamesForType(klass, false, false);" 
            + "      for (int i = 0; i < names.length; ++i) {"
            + "        if (!indicators.containsKey(names[i])) {"
            + "          jrLogger.info(\"Adding health indicator {}\", names[i]);"
            + "          indicators.put(names[i], __beanFactory.getBean(names[i]));" 
            + "        }"
            + "      }"
            + "    }" 
            + "  }"
            + "}");
  }

}
