/*
 * Makes the health MVC endpoint swap in a fresh health endpoint bean after health indicator
 * classes change. The bean change listener only sets the __refresh flag. The swap itself happens
 * at the start of invoke, once the flag is set and the check interval has passed: it calls
 * BootEndpointHelper.destroyEndpoints for HealthEndpoint, fetches the healthEndpoint bean from the
 * factory set through setBeanFactory, and assigns that bean through setDelegate.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.boot.JrDelegateSetter;
import org.springframework.boot.actuate.endpoint.HealthEndpoint;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Replaces the health endpoint delegate when health indicator beans have changed.
 */
public class HealthMvcEndpointCBP extends JavassistClassBytecodeProcessor {

  /**
   * Read once when this processor class is initialized and written into the generated shouldReload
   * source as a literal, so a later configuration change does not affect classes that were already
   * processed.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  
  public static final String HEALTH_ENDPOINT_ID = "healthEndpoint";
  
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.boot");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.boot.actuate.endpoint");
    cp.importPackage("org.springframework.boot.actuate.health");

    /* Only a class with a delegate field gets the delegate setter */
       if (JavassistUtil.hasDeclaredField(ctClass, "delegate")) {
          ctClass.addInterface(cp.get(JrDelegateSetter.class.getName()));
          ctClass.addMethod(CtNewMethod.make("public void setDelegate(Endpoint endpoint) {"
                  + "  this.delegate = (HealthEndpoint)endpoint;"
                  + "}", ctClass));
       }
    
    ctClass.addField(CtField.make("private volatile ConfigurableListableBeanFactory __beanFactory;", ctClass));
    // Starts at construction time, so the first swap can happen no sooner than one interval after
    // the instance is created.
    ctClass.addField(CtField.make("private volatile long __lastCheck = System.currentTimeMillis();", ctClass));
    ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));

    ctClass.addInterface(cp.get(BeanFactoryAware.class.getName()));
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // Returns early while a refresh is pending, so repeated events do not rescan the changed
    // classes.
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {"
        + "  if (__refresh) return;"
        + "  if (BeanTypeUtil.containsType(event.classes, HealthIndicator.class)) {"
        + "    __refresh = true;"
        + "  }"
        + "}", ctClass));
    ctClass.addMethod(CtMethod.make("public void setBeanFactory(BeanFactory beanFactory) {"
        + "  __beanFactory = (ConfigurableListableBeanFactory) beanFactory;"
        + "}", ctClass));
    
    // For example, with an interval of 1000 ms and __lastCheck at 5000, a pending refresh is acted
    // on only once the clock passes 6000.
    ctClass.addMethod(CtMethod.make("private boolean shouldReload() {"
        + "  return __refresh && System.currentTimeMillis() > __lastCheck + " + CHECK_INTERVAL + ";"
        + "}", ctClass));

    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (int i = 0; i < c.length; i++) {
      // Only constructors that call super register the listener, so a constructor that delegates
      // to this(...) does not register the same instance twice.
      if (c[i].callsSuper()) {
        c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    
    ctClass.getDeclaredMethod("invoke").insertBefore(
        "if (shouldReload()) {"
            + "  BootEndpointHelper.destroyEndpoints(__beanFactory, \"" + HealthEndpoint.class.getName() + "\");"
            + "  ((JrDelegateSetter) this).setDelegate((HealthEndpoint) __beanFactory.getBean(\"" + HEALTH_ENDPOINT_ID + "\"));"
            + "  __lastCheck = System.currentTimeMillis();"
            + "  __refresh = false;"
            + "}");
  }
}
