/*
 * Holds the state of a session factory reload. A thread-local marks the current thread as
 * reloading, and a context collects session factory instances, entity manager factories,
 * replaceable services and a service registry. While a reload runs, added factories go to a
 * separate "new" set, and services replaced under the same key are closed. finalizeReload then
 * moves services from the held registry into the target factory and destroys that registry. It has
 * every recorded instance copy the target and reconfigures the old entity manager factories with
 * the metadata of the single new one. The registry must be set before finalizeReload, and cleanup
 * drops most of the collected state afterwards.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.hibernate.ReloadableEntityManagerFactory;
import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.JrEntityManagerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ReloadContext {

  private static final Logger jrLogger = LoggerFactory.getLogger("Hibernate");

  /**
   * Set by enter and cleared by exit; while it holds a context, isReloading is true and the add
   * methods below route differently.
   */
  private static final ThreadLocal<ReloadContext> context = new ThreadLocal<ReloadContext>();

  private final Collection<SessionFactoryImpl> instances = WeakUtil.createWeakIdentityHashSet();
  private final Collection<ReloadableEntityManagerFactory> entityManagerFactories = Collections
      .synchronizedSet(WeakUtil.createWeakIdentityHashSet());
  /**
   * Only filled while the current thread is reloading; finalizeReload reads it and then always
   * empties it.
   */
  private final Collection<ReloadableEntityManagerFactory> newEntityManagerFactories = Collections
      .synchronizedSet(new HashSet<ReloadableEntityManagerFactory>());
  /**
   * Keyed by the service's getKey value, so a second service with an equal key replaces the first.
   */
  private final Map<String, JrReplaceableService> replaceableServices = Collections
      .synchronizedMap(new HashMap<String, JrReplaceableService>());

  private ServiceRegistryImplementor serviceRegistry;
  private SessionFactoryImpl latestInstance = null;

  public static void enter(ReloadContext reloader) {
    context.set(reloader);
  }

  /**
   * Stores null rather than removing the entry; isReloading and current treat both the same.
   */
  public static void exit() {
    context.set((ReloadContext)null);
  }

  public static boolean isReloading() {
    return context.get() != null;
  }

  public static ReloadContext current() {
    return context.get();
  }

  /**
   * Returns the context of the reload running on the current thread, or a new
   * context when no reload is in progress.
   */
  public static ReloadContext getSessionFactoryReloadContext() {

    ReloadContext rc = ReloadContext.current();

    if (rc != null) {
      return rc;
    } else {
      return new ReloadContext();
    }

  }

  /**
   * Routing depends on the calling thread, not on this context: the same context files factories
   * as old or new depending on whether enter was called on this thread.
   */
  public void addEntityManagerFactory(ReloadableEntityManagerFactory factory) {
    if (ReloadContext.isReloading()) {
      newEntityManagerFactories.add(factory);
    } else {
      entityManagerFactories.add(factory);
    }
  }

  /**
   * Keeps each factory's adapter alive as long as the factory itself (the sets above may hold it
   * weakly); the adapter refers to its factory weakly.
   */
  private static final Map<JrEntityManagerFactory, ReloadableEntityManagerFactory> adapters = Collections
      .synchronizedMap(new WeakHashMap<JrEntityManagerFactory, ReloadableEntityManagerFactory>());

  /**
   * For factories patched to implement JrEntityManagerFactory: added as above through an adapter.
   */
  public void addEntityManagerFactory(JrEntityManagerFactory factory) {
    // The adapter holds the factory only weakly, so the entry in adapters can vanish once the
    // factory is otherwise unreachable.
    final WeakReference<JrEntityManagerFactory> ref = new WeakReference<JrEntityManagerFactory>(factory);
    ReloadableEntityManagerFactory adapter = new ReloadableEntityManagerFactory() {
      public void jrReconfigure(MetadataImplementor metadata) {
        JrEntityManagerFactory emf = ref.get();
        // A factory that has been collected is skipped silently, and jrGetMetadata then returns
        // null.
        if (emf != null) emf.jrReconfigure(metadata);
      }

      public MetadataImplementor jrGetMetadata() {
        JrEntityManagerFactory emf = ref.get();
        return emf == null ? null : (MetadataImplementor) emf.jrGetMetadata();
      }

      public String toString() {
        return String.valueOf(ref.get());
      }
    };
    adapters.put(factory, adapter);
    addEntityManagerFactory(adapter);
  }

  /**
   * Requires setServiceRegistry first. Services are reinjected into the target's registry before
   * the old registry is destroyed, so they are carried over before teardown.
   */
  public void finalizeReload(SessionFactoryImpl target) {
    ServiceRegistryHelper.reinjectServices(serviceRegistry, target.getServiceRegistry());
    serviceRegistry.destroy();

    // Every recorded instance must implement JrSessionFactory, or the cast throws; each one copies
    // state from the target.
    for (Iterator<?> i = getInstances().iterator(); i.hasNext();) {
      JrSessionFactory obj = (JrSessionFactory) i.next();
      obj.copy(target);
    }

    // The target is recorded only after the loop, so it is never asked to copy itself.
    newInstance(target);

    // Reconfiguration needs exactly one new factory. For example, with two old factories and one
    // new one, both old factories get the new one's metadata; with zero or two new factories, the
    // old ones are left as they are and errors are logged.
    if (entityManagerFactories.size() > 0) {
      if (newEntityManagerFactories.size() == 1) {
        MetadataImplementor metadata = newEntityManagerFactories.iterator().next().jrGetMetadata();
        for (ReloadableEntityManagerFactory emf : entityManagerFactories) {
          emf.jrReconfigure(metadata);
        }
      } else {
        jrLogger.error("old entityManagerFactories will not be reconfigured: {}", entityManagerFactories);
        jrLogger.error(
            "Something has gone wrong. new entityManagerFactories size was " + newEntityManagerFactories.size(),
            new Exception());
      }
    }
    newEntityManagerFactories.clear();
  }

  /**
   * Synchronized with the instance lock. A factory already present returns early and does not
   * become the latest instance again.
   */
  public synchronized void newInstance(SessionFactoryImpl instance) {
    if (instances.contains(instance)) {
      return;
    } else {
      instances.add(instance);
      latestInstance = instance;
    }
  }

  public SessionFactoryImpl getLatestInstance() {
    return latestInstance;
  }

  public Collection<SessionFactoryImpl> getInstances() {
    return instances;
  }

  public void setServiceRegistry(ServiceRegistryImplementor registry) {
    this.serviceRegistry = registry;
  }

  public ServiceRegistryImplementor getServiceRegistry() {
    return serviceRegistry;
  }

  public void addReplaceableService(JrReplaceableService service) {
    // put returns the service previously stored under the key. During a reload, that old service
    // is closed. Outside a reload, it is only warned about, though the map still drops it.
    JrReplaceableService old = replaceableServices.put(service.getKey(), service);
    if (old != null) {
      if (ReloadContext.isReloading()) {
        jrLogger.info("Closing old service {} by key {}", MiscUtil.identityToString(old), service.getKey());
        old.jrClose();
      } else {
        jrLogger.warn("Duplicate service {} by key {}", MiscUtil.identityToString(old), service.getKey());
      }
    }
  }

  /**
   * Leaves instances and newEntityManagerFactories untouched, so recorded session factories
   * survive cleanup.
   */
  public void cleanup() {
    serviceRegistry = null;
    latestInstance = null;
    entityManagerFactories.clear();
    replaceableServices.clear();
  }
}
