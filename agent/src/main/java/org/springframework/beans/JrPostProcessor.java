package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A bean post-processor that sees each bean before its properties are populated again.
 */
public interface JrPostProcessor {

  void beforePopulateBean(RootBeanDefinition beanDefinition, Object bean, String beanName);
}
