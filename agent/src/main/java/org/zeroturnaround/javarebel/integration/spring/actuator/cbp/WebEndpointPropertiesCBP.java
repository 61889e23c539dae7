/*
 * Rewrites the web endpoint properties class so that setting its base path during a bean
 * definition reload rebuilds the actuator web handler mappings. The class is made
 * BeanFactoryAware, and the generated setBeanFactory keeps the factory only when it is a
 * JrDefaultListableBeanFactory. Code appended to setBasePath then destroys two mapping singletons
 * and notifies the dispatcher servlet held by the old mapping. This only takes effect once Spring
 * has called setBeanFactory.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.mvc.JrDispatcherServletAware;

public class WebEndpointPropertiesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated field, method and inserted code use short class names.
    cp.importPackage("java.util.Collections");
    cp.importPackage("org.springframework.beans.JrBeanReloader");
    cp.importPackage("org.springframework.beans.JrDefaultListableBeanFactory");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.beans.BeanChangeEvent");
    cp.importPackage(JrBeanEventListener.class.getName());
    cp.importPackage(JrDispatcherServletAware.class.getName());

    // Add interface so we can get the bean factory
    ctClass.addInterface(cp.get("org.springframework.beans.factory.BeanFactoryAware"));

    // Add required fields
    ctClass.addField(CtField.make("private static Logger jrLogger = LoggerFactory.getLogger(\"Spring-Boot-Actuator\");", ctClass));
    // The field stays null unless Spring supplies a JrDefaultListableBeanFactory, and the inserted
    // code skips all work while it is null.
    ctClass.addField(CtField.make("private JrDefaultListableBeanFactory jrBeanFactory;", ctClass));

    // Implement setBeanFactory
    ctClass.addMethod(CtMethod.make(
        "public void setBeanFactory(BeanFactory beanFactory) {" +
        "  if (beanFactory instanceof JrDefaultListableBeanFactory) {" +
        "    this.jrBeanFactory = (JrDefaultListableBeanFactory)beanFactory;" +
        "  }" +
        "}",
      ctClass));

    // Add a kick after setBasePath
    CtMethod setBasePath = JavassistUtil.getDeclaredMethod(ctClass, "setBasePath");
    // A class without setBasePath still gets the interface, the fields and setBeanFactory, but no
    // reload step.
    if (setBasePath != null) {
      // The code runs after setBasePath returns normally, and $1 is the new base path. It fetches
      // the old mapping before destroying it so that the mapping's dispatcher servlet can still be
      // reached afterwards. The event it sends to that servlet carries two empty sets.
      setBasePath.insertAfter(
          "{" +
          "  if (JrBeanReloader.isReloadingBeanDefinitions() && this.jrBeanFactory != null) {" +
          "    jrLogger.info(\"Setting base path to {}\", $1);" +
          "    Object oldMapping = this.jrBeanFactory.getBean(\"webEndpointServletHandlerMapping\");" +
          "    this.jrBeanFactory.jrDestroySingleton(\"webEndpointServletHandlerMapping\");" +
          "    this.jrBeanFactory.jrDestroySingleton(\"controllerEndpointHandlerMapping\");" +
          "    if (oldMapping instanceof " + JrDispatcherServletAware.class.getName() + ") {" +
          "      Object dispatcherServlet = ((" + JrDispatcherServletAware.class.getName() + ")oldMapping).jrGetDispatcherServlet();" +
          "      if (dispatcherServlet instanceof " + JrBeanEventListener.class.getName() + ") {" +
          "        ((" + JrBeanEventListener.class.getName() + ")dispatcherServlet).beansMayHaveChanged(new BeanChangeEvent(this.jrBeanFactory, Collections.emptySet(), Collections.emptySet()));" +
          "      }" +
          "    }" +
          "  }" +
          "}"
      );
    }
  }

}
