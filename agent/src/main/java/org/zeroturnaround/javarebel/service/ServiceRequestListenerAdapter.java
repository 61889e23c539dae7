package org.zeroturnaround.javarebel.service;

/**
 * A service request listener that does nothing; subclasses override the callbacks they need.
 */
public class ServiceRequestListenerAdapter implements ServiceRequestListener {

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }
}
