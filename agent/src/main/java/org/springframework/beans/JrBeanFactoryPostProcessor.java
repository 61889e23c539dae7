package org.springframework.beans;

import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * A bean factory post-processor that runs again for the bean definitions changed by a reload.
 */
public interface JrBeanFactoryPostProcessor {

  void jrPostProcessBeanFactory(ConfigurableListableBeanFactory factory, Map<String, BeanDefinition> changedBeanDefinitions);
}
