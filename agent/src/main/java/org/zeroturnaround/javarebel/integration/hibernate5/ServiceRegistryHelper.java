/*
 * Tracks services that accept a Hibernate service registry and injects a new registry into them
 * when asked. The services are held weakly, so tracking them does not keep them alive. merge
 * copies another helper's tracked services into this one. The static reinjectServices walks the
 * old and new registry chains side by side, from child to parent.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.util.WeakHashMap;

import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.spi.ServiceRegistryAwareService;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.hibernate.JrAbstractServiceRegistry;

public class ServiceRegistryHelper {
    private static final Logger log = LoggerFactory.getLogger("Hibernate5");
    /**
     * Used as a weak set: Boolean.TRUE is only a marker, and adding the same service twice still
     * leaves one entry.
     */
    private WeakHashMap<ServiceRegistryAwareService, Boolean> serviceRegistryAwareServices = new WeakHashMap<ServiceRegistryAwareService, Boolean>();

    public void addRegistryAwareService(ServiceRegistryAwareService service){
        serviceRegistryAwareServices.put(service, Boolean.TRUE);
        log.trace("Tracking registry aware service {}", service);
    }

    public void reinjectServiceRegistry(ServiceRegistryImplementor serviceRegistry){
        log.info("Re-injecting {} ServiceRegistry aware services", serviceRegistryAwareServices.size());
        for (ServiceRegistryAwareService service : serviceRegistryAwareServices.keySet() ){
            log.info("Injecting new serviceRegistry {} to service {}", serviceRegistry, service);
            // The services are visited in no set order, and each gets the same registry.
            service.injectServices(serviceRegistry);
        }
    }

    public void merge(ServiceRegistryHelper old){
        log.trace("Current registry {} old registry {}", serviceRegistryAwareServices.entrySet(), old.serviceRegistryAwareServices.entrySet());
        // Services already tracked here stay as single entries, and the old helper keeps its own
        // entries.
        serviceRegistryAwareServices.putAll(old.serviceRegistryAwareServices);
    }

    public static void reinjectServices(ServiceRegistry oldRegistry, ServiceRegistry newRegistry){
        // A null parent fails instanceof, so the loop ends at the top of the shorter chain or at
        // the first registry on either side of another type.
        while (oldRegistry instanceof JrAbstractServiceRegistry && newRegistry instanceof JrAbstractServiceRegistry){
            // First reinject services from current ServiceRegistry
             ((JrAbstractServiceRegistry) oldRegistry).jrReinjectServices(newRegistry);
            // Now check its parent
            oldRegistry = oldRegistry.getParentServiceRegistry();
            newRegistry = newRegistry.getParentServiceRegistry();
        }
    }
}
