/*
 * Callback contract: a per-class boolean test plus a hook taking a bean name before reprocessing.
 */
package org.springframework.beans;

/**
 * Filter bean classes.
 */
public interface JrBeanClassFilter {

	boolean filter( Class<?> beanClass );

	void beforeBeanReprocessed( String beanName );

}
