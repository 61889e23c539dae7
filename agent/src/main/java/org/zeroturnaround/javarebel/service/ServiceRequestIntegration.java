package org.zeroturnaround.javarebel.service;

/**
 * Registry of the listeners notified around service requests.
 */
public interface ServiceRequestIntegration {

  void addRequestListener(ServiceRequestListener listener);

  void removeRequestListener(ServiceRequestListener listener);
}
