/*
 * Contract for receiving a configurable listable bean factory through jrSetBeanFactory.
 */
package org.springframework.boot;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public abstract interface JrBeanFactoryAware
{
    public abstract void jrSetBeanFactory(ConfigurableListableBeanFactory beanFactory);
}
