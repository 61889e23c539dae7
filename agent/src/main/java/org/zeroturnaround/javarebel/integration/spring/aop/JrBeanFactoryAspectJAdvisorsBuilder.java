package org.zeroturnaround.javarebel.integration.spring.aop;

/**
 *  The interface so that ApC can make use of BeanFactoryAspectJAdvisorsBuilder in reflection-free way
 */
public interface JrBeanFactoryAspectJAdvisorsBuilder {
  /**
   * Receives every reloaded class; the implementation decides whether it affects aspects.
   */
  void jrRebuildAspects(Class<?> clazz);
}
