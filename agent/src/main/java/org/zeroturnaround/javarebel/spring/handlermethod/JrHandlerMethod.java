package org.zeroturnaround.javarebel.spring.handlermethod;

/**
 * A handler method that tells whether a reload of its bean class changed how it is mapped or
 * called (a removed method, another return type, other parameter annotations).
 */
public interface JrHandlerMethod {

  boolean jrShouldReload(Class reloadedClass);
}
