/*
 * Adds to ConfigurableListableBeanFactory the pre-instantiation check, per-factory
 * BeanFactoryData, and lock accessors.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory
{
  boolean isPreInstantiateSingletonsCalled();
  
  BeanFactoryData getBeanFactoryData();
  
  Object getBeanFactoryLock();
  
  boolean isLocked();
}
