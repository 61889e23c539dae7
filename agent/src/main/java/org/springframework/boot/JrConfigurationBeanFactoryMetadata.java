package org.springframework.boot;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Boot's configuration bean factory metadata with the bean factory it was given.
 */
public interface JrConfigurationBeanFactoryMetadata {

  ConfigurableListableBeanFactory jrGetBeanFactory();
}
