/*
 * Callback receiving a BeanChangeEvent when beans of a factory may have changed.
 */
package org.springframework.beans;

public interface JrBeanEventListener {
    void beansMayHaveChanged( BeanChangeEvent event );
}
