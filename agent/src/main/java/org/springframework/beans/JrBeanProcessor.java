/*
 * Callback asked to reprocess singletons for a given class, tracking classes already visited.
 */
package org.springframework.beans;

import java.util.Map;
import java.util.Set;

public interface JrBeanProcessor {

  boolean reprocess(Class<?> clazzToReprocess, Map<String, BeanWithDefinition> singletons, Set<Class<?>> visitedClasses);

}
