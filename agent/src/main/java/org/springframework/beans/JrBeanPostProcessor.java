package org.springframework.beans;

/**
 * A bean post-processor that tells which beans it applied to, so that a bean is processed again
 * when the set of processors eligible for it changes after a reload.
 */
public interface JrBeanPostProcessor {

  /**
   * Forgets whether the last bean was eligible.
   */
  void jrReset();

  /**
   * Whether the processor applied to the bean processed since the last reset.
   */
  boolean jrWasEligible();

  boolean jrIsEligible(Class<?> beanClass, Object bean, String beanName);
}
