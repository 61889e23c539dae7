package org.zeroturnaround.javarebel.spring.web;

/**
 * A request or session scope that hands out the instance it holds under a name, without creating one.
 */
public interface JrAbstractRequestAttributesScope {

  Object jrGetScopedInstance(String name);
}
