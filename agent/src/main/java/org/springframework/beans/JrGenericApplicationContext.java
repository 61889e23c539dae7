package org.springframework.beans;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * An application context that hands out the bean factory it wraps.
 */
public interface JrGenericApplicationContext {

  DefaultListableBeanFactory getDefaultListableBeanFactory();
}
