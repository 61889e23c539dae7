package org.zeroturnaround.javarebel.spring;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Counts what the Spring plug-ins reload, per JVM, and reports the counts to the log when a
 * context is refreshed. Off unless rebel.spring.metrics is true.
 */
public class SpringMetrics {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private static final SpringMetrics instance = new SpringMetrics();

  private static Boolean enabled;

  private final List<BeanTypeResolver> factories = new ArrayList<BeanTypeResolver>();

  private final ThreadLocal<int[]> disableRegisterBeanCounter = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[1];
    }
  };

  private int singletonsReloaded;
  private int singletonsReconfigured;
  private int nonSingletonsReloaded;
  private int functionalRoutes;

  public static SpringMetrics getMetrics() {
    return instance;
  }

  public static synchronized boolean isEnabled() {
    if (enabled == null) {
      enabled = Boolean.valueOf(ConfigurationFactory.getInstance().getBoolean("rebel.spring.metrics", false));
    }
    return enabled.booleanValue();
  }

  public synchronized void register(BeanTypeResolver factory) {
    factories.add(factory);
  }

  public synchronized void unregister(BeanTypeResolver factory) {
    factories.remove(factory);
  }

  public synchronized void init() {
    singletonsReloaded = 0;
    singletonsReconfigured = 0;
    nonSingletonsReloaded = 0;
    functionalRoutes = 0;
  }

  public synchronized void singletonReloaded(Class<?> klass) {
    singletonsReloaded++;
  }

  public synchronized void singletonReconfigured(BeanDefinition def) {
    singletonsReconfigured++;
  }

  public synchronized void nonSingletonReloaded(Class<?> klass) {
    nonSingletonsReloaded++;
  }

  /**
   * Routes registered while a controller spec is built are counted by that spec, not here.
   */
  public synchronized void functionalRegisterRoute() {
    if (disableRegisterBeanCounter.get()[0] == 0) {
      functionalRoutes++;
    }
  }

  public void enterDisableRegisterBeanCounter() {
    disableRegisterBeanCounter.get()[0]++;
  }

  public void exitDisableRegisterBeanCounter() {
    int[] c = disableRegisterBeanCounter.get();
    if (c[0] > 0) {
      c[0]--;
    }
  }

  /**
   * Logs the counts together with the number of singleton and other beans of the initialized factories.
   */
  public synchronized void sendStats() {
    int singletons = 0;
    int others = 0;
    for (BeanTypeResolver f : factories) {
      if (!f.isInitialized()) {
        continue;
      }
      for (String name : f.getBeanDefinitionNames()) {
        try {
          if ("singleton".equals(f.getType(name))) {
            singletons++;
          } else {
            others++;
          }
        } catch (Exception e) {
          // logged once by the resolver
        }
      }
    }
    log.info("Spring metrics: {} singleton beans, {} other beans, {} singletons reloaded, {} reconfigured, {} non-singletons reloaded, {} functional routes",
        singletons, others, singletonsReloaded, singletonsReconfigured, nonSingletonsReloaded, functionalRoutes);
  }
}
