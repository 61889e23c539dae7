/*
 * Builds a Hibernate session factory by persistence unit name. It calls createEntityManagerFactory
 * with the name and the integration map, then unwraps the result.
 */
package org.hibernate.jpa;

import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class HibernateBuilderPUName extends HibernateBuilder {

  private final String persistenceUnitName;

  public HibernateBuilderPUName(String persistenceUnitName, Map<?, ?> integration) {
    super(integration);
    this.persistenceUnitName = persistenceUnitName;
  }

  @SuppressWarnings("unused")
  public Object __buildTarget() throws Throwable {
    // A new provider is made on every build, so no provider state carries over between builds.
    HibernatePersistenceProvider hibernatePersistence = new HibernatePersistenceProvider();
    Object factory = ReflectionUtil
        .invoke(hibernatePersistence, "createEntityManagerFactory", persistenceUnitName,
                integration);
    return getSessionFactory(factory);
  }

}
