/*
 * Gets and sets the component class held by a stateful EJB locator.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public interface JrStatefulEjbLocator {

  void setComponentClass(Class componentClass);

  Class getComponentClass();
}
