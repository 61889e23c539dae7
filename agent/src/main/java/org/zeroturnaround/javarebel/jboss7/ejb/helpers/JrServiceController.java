/*
 * Lets a service controller be switched to synchronous behaviour.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public interface JrServiceController {

  void setSyncronous();

}
