package org.zeroturnaround.javarebel.integration.spring.aop;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.Advised;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.springframework.beans.JrBeanWrapper;

/**
 * AdviceBeanWrapper ensures that proxy mechanism is unwrapped to
 * original bean. It does not handle other bean wrapping methods.
 *
 */
public class AdviceBeanWrapper extends JrBeanWrapper implements ClassLoaderDestructionListener
{
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Spring-AOP");

  /**
   * Cleared by onDestroy. doUnwrap checks it, so once the loader is destroyed, beans are returned
   * exactly as given.
   */
  static volatile AdviceBeanWrapper instance = new AdviceBeanWrapper();

  static {
    register(instance);
    //weak ref in order to allow garbage collection of singleton
   IntegrationFactory.getInstance().addClassLoaderDestructionListener(AdviceBeanWrapper.class.getClassLoader(), WeakUtil.weak(instance));
  }

  /**
   * Calling this forces the static initializer to run once, which registers the wrapper and its
   * destruction listener.
   */
  public static void init() {
    // dummy method to trigger class initialization
  }

  protected AdviceBeanWrapper() {
    LOG.debug("Registered AdviceBeanWrapper");
    Class cls = Advised.class;
    // Touches the Spring Advised type while the singleton is built, so that type must resolve from
    // this class loader.
    cls.getName(); //trigger
  }

  /**
   * Follows nested Advised proxies down to the innermost target. Returns null as soon as any layer
   * has a non-static target source. If an exception occurs, it returns the last bean reached
   * rather than failing.
   */
  public Object doUnwrap(Object bean) {
    if (instance != null) {
      StopWatch sw = LOG.createStopWatch("AdviceBeanWrapper#doUnwrap");
      try {
        //unwrap only advised beans
        while (bean instanceof Advised) {
          //only target bean with static target source is changed
          TargetSource ts = ((Advised)bean).getTargetSource();
          if (!ts.isStatic()) {
            return null;
          }
          bean = ts.getTarget();
        }
      } catch (Exception e) {
        //swallow to avoid spring failure
        if (LOG.isTraceEnabled()) {
          // At trace level the error also lists the bean's class hierarchy.
          logWithDetails(bean, e);
        } else {
          LOG.error(e);
        }
      } finally {
        sw.stop();
      }
    }
    return bean;
  }

  private void logWithDetails(Object bean, Exception e) {
    try {
      Set<Class<?>> types = new LinkedHashSet<Class<?>>();
      // Walks superclasses up to, but not including, Object, adding each class and its directly
      // declared interfaces. LinkedHashSet keeps that order and drops interfaces repeated at
      // several levels.
      for (Class<?> beanClass = bean.getClass(); beanClass != null && beanClass != Object.class; beanClass = beanClass.getSuperclass()) {
        types.add(beanClass);
        types.addAll(Arrays.asList(beanClass.getInterfaces()));
      }
      LOG.error("unwrap failed for bean " + MiscUtil.identityToString(bean) + " with types " + types, e);
    } catch (Throwable t) {
      //ignore bean detail exceptions
      LOG.error("unwrap failed for bean " + MiscUtil.identityToString(bean), e);
    }
  }

  public void onDestroy(ClassLoader cl) {
    instance = null;
  }

}
