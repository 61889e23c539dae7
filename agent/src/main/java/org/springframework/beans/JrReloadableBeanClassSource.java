/*
 * Lets an implementor report the bean classes it considers reloadable.
 */
package org.springframework.beans;

import java.util.Collection;

public interface JrReloadableBeanClassSource {

	Collection<Class<?>> jrGetReloadableBeanClasses();
}
