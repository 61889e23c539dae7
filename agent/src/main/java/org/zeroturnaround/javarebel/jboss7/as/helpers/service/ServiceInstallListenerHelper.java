package org.zeroturnaround.javarebel.jboss7.as.helpers.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.jboss7.as.contracts.ServiceAwait;

/** Helper for holding wait until all queued services become started.
 */
public class ServiceInstallListenerHelper {

  private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  /** queue of added services */
  public static BlockingQueue<ServiceController<?>> services = new LinkedBlockingQueue<ServiceController<?>>();

  /** handler of service awaiting */
  public static ServiceAwait serviceAwait;
  
  /** true means listener enabled and should hold services */
  public static volatile boolean enabled = false;

  /** registers a service */
  public static void register(ServiceController<?> serviceControllerImpl) {
    if (log.isTraceEnabled()) {
      log.trace("adding service {} to wait list; listenerEnabled = {}, {}",
          new Object[]{serviceControllerImpl, Boolean.valueOf(enabled)});
    }
    // While disabled, services are not queued, so await() never waits for them.
    if (!enabled) {
      return;
    }
    try {
      // The queue is unbounded, so put does not wait for space.
      services.put(serviceControllerImpl);
    } catch (InterruptedException e) {
      services.offer(serviceControllerImpl);
      Thread.currentThread().interrupt();
    }
  }

  /** registers a handler of service awaiting */
  public static void registerServiceAwait(ServiceAwait serviceAwait) {
    // Only the first registered handler is kept.
    if (ServiceInstallListenerHelper.serviceAwait != null) {
      return;
    }
    ServiceInstallListenerHelper.serviceAwait = serviceAwait;
  }

  /** setter for enabled flag */
  public static void setEnabled(boolean enabled) {
    // Switching the flag either way empties the queue, so each enabled period starts with an empty
    // wait list.
    ServiceInstallListenerHelper.enabled = enabled;
    
    // drop any services queued so far
    services.clear();
  }

  /** wrapper for doAwait() to log time */
  public static void await() {
    StopWatch sw = log.createStopWatch("Jboss7Ejb.await");
    try {
      doAwait();
    } finally {
      // The stop watch may be null, so stop is guarded.
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /** holds until all queued services are started */
  private static void doAwait() {
    // not initialized? 
    if (serviceAwait == null || !enabled) {
      // Without a registered handler, or while disabled, this returns at once, and queued services
      // stay queued.
      return;
    }

    boolean isDebug = log.isDebugEnabled();
    if (isDebug) {
      log.debug("waiting all {} services to start", Integer.valueOf(services.size()));
    }
    // wait for each queued service in turn
    while (!services.isEmpty()) {
      // Services registered while waiting are also awaited, since the loop checks the queue again
      // after each one.
      ServiceController<?> serviceController = services.poll();
      serviceAwait.jrWaitFor(serviceController);
    }

    if (isDebug) {
      log.debug("Services are started");
    }
  }
}
