/*
 * Answers bean type and name queries against one bean factory while definition reloading is
 * switched off. Reloading is restored in finally blocks, so an exception can't leave it disabled.
 * getType checks in order for a scoped proxy factory bean, an abstract definition or a
 * non-singleton, and otherwise reports "singleton". Any failure is wrapped in a checked Exception.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.spring.BeanTypeResolver;

public class BeanTypeResolverImpl implements BeanTypeResolver {

  private static final Logger log = LoggerFactory.getLogger("Spring");
  private final JrDefaultListableBeanFactory bf;
  private final JrBeanReloader reloader;
  /**
   * Names whose failure has already been logged; repeat failures for the same bean are still
   * rethrown, but without another log entry.
   */
  private final Set/* <String> */knownErrorBeans = new HashSet();

  public BeanTypeResolverImpl(JrBeanReloader reloader, JrDefaultListableBeanFactory bf) {
    this.reloader = reloader;
    this.bf = bf;
  }

  /**
   * @throws Exception
   *           if the type of the bean can't be resolved
   */
  public String getType(String name) throws Exception {
    try {
      disableReload();

      BeanDefinition def = bf.getBeanDefinition(name);
      // ScopedProxyFactoryBeans are treated as "other" type
      if ("org.springframework.aop.scope.ScopedProxyFactoryBean".equals(def.getBeanClassName())) {
        return "other";
      }
      // Abstract is tested before scope, so an abstract prototype definition reports "abstract",
      // not "other".
      if (def.isAbstract()) {
        return "abstract";
      }
      if (!def.isSingleton()) {
        return "other";
      }
      return "singleton";

    } catch (Throwable ex) {
      // log each failing bean only once
      if (knownErrorBeans.add(name)) {
        // Throwable is caught, so even Errors reach the caller as a checked Exception with the
        // cause attached.
        log.error("type for bean '" + name + "' can't be resolved.", ex);
      }
      throw new Exception("type for bean '" + name + "' can't be resolved.", ex);
    } finally {
      enableReload();
    }
  }

  public boolean isInitialized() {
    return reloader.isInitialized();
  }

  public String[] getBeanDefinitionNames() {
    try {
      disableReload();
      return bf.getBeanDefinitionNames();
    } finally {
      enableReload();
    }
  }

  private void disableReload() {
    JrBeanReloader.disableReloadingBeanDefinitions();
  }

  private void enableReload() {
    JrBeanReloader.enableReloadingBeanDefinitions();
  }

}
