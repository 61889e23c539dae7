/*
 * Extends the service registry implementor contract with one hook that receives a replacement
 * registry.
 */
package org.hibernate;

import org.hibernate.service.internal.AbstractServiceRegistryImpl;
import org.hibernate.service.spi.ServiceRegistryImplementor;

public interface JrAbstractServiceRegistry extends ServiceRegistryImplementor {
    /**
     * The argument is typed Object, so implementations must check and cast it before use.
     */
    void jrReinjectServices(Object newServiceRegistry);

}
