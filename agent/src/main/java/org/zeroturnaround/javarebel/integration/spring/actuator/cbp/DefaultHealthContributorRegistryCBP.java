/*
 * Makes the Actuator's DefaultHealthContributorRegistry re-register health contributor beans after
 * their classes change. The registry gains a logger, a volatile bean factory field set through the
 * JrBeanFactoryAware method jrSetBeanFactory, and a JrBeanEventListener registration at the end of
 * its leaf constructors. When beansMayHaveChanged receives changed classes, each HealthContributor
 * type among them has its singleton beans looked up by name in the factory, unregistered, and
 * registered again with the current bean instance. Until
 * HealthContributorRegistryAutoConfigurationCBP supplies the factory, events are ignored.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.boot.JrBeanFactoryAware;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.spring.actuator.SpringBootActuatorPlugin;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.springframework.beans.BeanChangeEvent;
import org.springframework.beans.JrBeanEventListener;

public class DefaultHealthContributorRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The HealthContributor import follows the registry's package. A registry in
    // org.springframework.boot.health.registry imports
    // org.springframework.boot.health.contributor; any other registry imports its own package. The
    // field is volatile so that a value written by jrSetBeanFactory is visible to
    // beansMayHaveChanged on another thread. The listener is added once for each constructed
    // instance.
    CBPs
            .process(cp, ctClass).importPackage("java.util")
            .importPackage("org.springframework.beans.factory.config")
            .importPackage("org.zeroturnaround.javarebel.spring.beans")
            .importPackage("org.springframework.boot.health.registry".equals(ctClass.getPackageName())
                    ? "org.springframework.boot.health.contributor"
                    : ctClass.getPackageName())
            .importClass(JrBeanReloader.class)
            .importClass(BeanChangeEvent.class)
            .addInterface(JrBeanEventListener.class)
            .addInterface(JrBeanFactoryAware.class)
            .addLoggerField("jrLogger", SpringBootActuatorPlugin.PRODUCT_PREFIX)
            .addField("private volatile ConfigurableListableBeanFactory jrBeanFactory;")
            .addMethod("public void jrSetBeanFactory(ConfigurableListableBeanFactory beanFactory) {" +
                    "  jrBeanFactory = beanFactory;" +
                    "}")
            .insertAfterLeafCtors("{" +
                    "  JrBeanReloader.addSpringBeanEventListener(this);" +
                    "}");
    // With no factory set the event is dropped. getBeanNamesForType(klass, false, false) leaves
    // out non-singletons and avoids eager initialization. Unregistering before registering
    // replaces any entry held under the same bean name with the freshly fetched bean.
    CBPs.process(cp, ctClass)
            .addMethod("public void beansMayHaveChanged(BeanChangeEvent event) {" +
                    "  if (jrBeanFactory == null) {" +
                    "    return;" +
                    "  }" +
                    "  for (Iterator iter = event.classes.iterator(); iter.hasNext(); ) {" +
                    "    Class klass = (Class)iter.next();" +
                    "    if (HealthContributor.class.isAssignableFrom(klass)) {" +
                    "      String[] names = jrBeanFactory.getBeanNamesForType(klass, false, false);" +
                    "      for (int i = 0; i < names.length; ++i) {" +
                    "        String beanName = names[i];" +
                    "        jrLogger.info(\"Adding health contributor {}\", beanName);" +
                    "        this.unregisterContributor(beanName);" +
                    "        this.registerContributor(beanName, (HealthContributor) jrBeanFactory.getBean(beanName));" +
                    "      }" +
                    "    }" +
                    "  }" +
                    "}");
  }
}
