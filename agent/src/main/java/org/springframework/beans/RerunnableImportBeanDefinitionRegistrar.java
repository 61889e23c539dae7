/*
 * Keeps an ImportBeanDefinitionRegistrar together with the importing class metadata and the
 * registry it was first given, so rerun() can call registerBeanDefinitions again with exactly
 * those arguments.
 */
package org.springframework.beans;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Wraps an <code>ImportBeanDefinitionRegistrar</code> so that its bean definitions can be registered again.
 */
public class RerunnableImportBeanDefinitionRegistrar {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private final ImportBeanDefinitionRegistrar registrar;
  private final AnnotationMetadata importingClassMetadata;
  private final BeanDefinitionRegistry registry;

  /**
   * Rejects any null argument, so rerun never has to deal with a missing part.
   */
  public RerunnableImportBeanDefinitionRegistrar(ImportBeanDefinitionRegistrar registrar, AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
    if (registrar == null || importingClassMetadata == null || registry == null) {
      throw new IllegalArgumentException();
    }
    this.registrar = registrar;
    this.importingClassMetadata = importingClassMetadata;
    this.registry = registry;
  }

  /**
   * Any Exception from the registrar is logged and swallowed so the caller carries on, and the
   * stopwatch is stopped in finally whether or not the call succeeds.
   */
  public void rerun() {
    StopWatch sw = log.createStopWatch("ImportBeanDefinitionRegistrar#registerBeanDefinitions");
    try {
      log.trace("rerunning {} on {}", MiscUtil.identityToString(registrar), MiscUtil.identityToString(importingClassMetadata));
      registrar.registerBeanDefinitions(importingClassMetadata, registry);
    } catch (Exception e) {
      log.error(e);
    } finally {
      sw.stop();
    }
  }

  @Override
  public String toString() {
    return "Rerunnable " + MiscUtil.identityToString(registrar);
  }
}
