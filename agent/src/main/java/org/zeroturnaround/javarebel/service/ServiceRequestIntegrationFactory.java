package org.zeroturnaround.javarebel.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Factory to obtain the {@link ServiceRequestIntegration} instance.
 */
public class ServiceRequestIntegrationFactory {

  private static final ServiceRequestIntegration INSTANCE = new DefaultServiceRequestIntegration();

  public static ServiceRequestIntegration getInstance() {
    return INSTANCE;
  }

  static class DefaultServiceRequestIntegration implements ServiceRequestIntegration {

    private final List<ServiceRequestListener> listeners = new CopyOnWriteArrayList<ServiceRequestListener>();

    public void addRequestListener(ServiceRequestListener listener) {
      if (listener == null) {
        throw new IllegalArgumentException("listener should not be null");
      }
      listeners.add(listener);
    }

    public void removeRequestListener(ServiceRequestListener listener) {
      listeners.remove(listener);
    }
  }
}
