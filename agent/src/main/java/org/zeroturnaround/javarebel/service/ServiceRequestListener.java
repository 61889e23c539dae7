package org.zeroturnaround.javarebel.service;

/**
 * Notified around calls that enter the application through a service (remoting, messaging, ...)
 * rather than through a servlet request.
 */
public interface ServiceRequestListener {

  void beforeRequest() throws Exception;

  void requestFinally() throws Exception;
}
