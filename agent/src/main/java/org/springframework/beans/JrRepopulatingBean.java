package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A bean that is handed the arguments of each populateBean call on it (patched in by
 * AbstractAutowireCapableBeanFactoryCBP), so that it can be populated again with them later.
 */
public interface JrRepopulatingBean {

  void setPopulateSources(String beanName, RootBeanDefinition mbd, BeanWrapper bw);
}
