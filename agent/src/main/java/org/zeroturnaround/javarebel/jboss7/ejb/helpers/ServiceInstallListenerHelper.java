/*
 * Records the service controllers registered while the static enabled flag is on, so that await
 * can block on each of them through the single registered ServiceAwait. Turning the flag off
 * empties the recorded set.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import java.util.Collections;
import java.util.Set;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ServiceInstallListenerHelper {

  private final static Logger log = LoggerFactory.getLogger("JBoss7-EJB");

  public static Set<ServiceController<?>> services = Collections.synchronizedSet(WeakUtil.<ServiceController<?>>createWeakHashSet());

  public static ServiceAwait serviceAwait;

  public static volatile boolean enabled = false;

  public static void register(ServiceController<?> serviceControllerImpl) {
    if (!enabled) {
      return;
    }

    services.add(serviceControllerImpl);
  }

  /**
   * The first awaiter is kept, and later registrations are ignored.
   */
  public static void registerServiceAwait(ServiceAwait aServiceAwait) {
    if (serviceAwait != null) {
      return;
    }

    serviceAwait = aServiceAwait;
  }

  public static void setEnabled(boolean enable) {
    ServiceInstallListenerHelper.enabled = enable;
    if (!enable) {
      // Clearing on disable means each enable period starts with an empty set.
      services.clear();
    }
  }

  public static void await() {
    // With no awaiter registered, this returns at once without waiting for anything.
    if (serviceAwait == null) {
      return;
    }

    boolean isDebug = log.isDebugEnabled();
    if (isDebug) {
      log.debug("waiting {} services to start", services.size());
    }
    // The copy is taken under the set's lock so that iteration cannot clash with concurrent adds.
    // The waiting happens outside the lock, so registrations can continue meanwhile.
    Object[] snapshot;
    synchronized (services) {
      snapshot = services.toArray();
    }
    for (Object serviceController : snapshot) {
      serviceAwait.jrWaitFor(serviceController);
    }
    if (isDebug) {
      log.debug("Services are started");
    }
  }




}
