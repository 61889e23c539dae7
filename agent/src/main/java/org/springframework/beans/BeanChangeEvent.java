/*
 * Bundles a bean factory with read-only views of the changed classes and bean names; the views
 * still reflect later changes made to the sets the caller passed in.
 */
package org.springframework.beans;

import java.util.Collections;
import java.util.Set;

public class BeanChangeEvent {
	public final JrDefaultListableBeanFactory beanFactory;
	public final Set<Class<?>> classes;
	public final Set<String> beanNames;

	public BeanChangeEvent( JrDefaultListableBeanFactory beanFactory, Set<Class<?>> classes, Set<String> beanNames ) {
		this.beanFactory = beanFactory;
		this.classes = Collections.unmodifiableSet( classes );
		this.beanNames = Collections.unmodifiableSet( beanNames );
	}
}
