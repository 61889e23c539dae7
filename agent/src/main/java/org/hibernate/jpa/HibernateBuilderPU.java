/*
 * Builds a Hibernate session factory from a persistence unit info object and the integration map,
 * using the provider's createContainerEntityManagerFactory.
 */
package org.hibernate.jpa;

import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.jpa.JrPersistenceUnitInfoRebuilder;
import org.zeroturnaround.javarebel.jpa.PersistenceUnitInfoRebuilderUtil;

public class HibernateBuilderPU extends HibernateBuilder {
  private final Object persistenceUnitInfo;

  private final JrPersistenceUnitInfoRebuilder rebuilder;

  public HibernateBuilderPU(Object persistenceUnitInfo, Map<?, ?> integration) {
    super(integration);
    this.persistenceUnitInfo = persistenceUnitInfo;
    // May be null; __buildTarget then uses the persistence unit info given to the constructor.
    rebuilder = PersistenceUnitInfoRebuilderUtil.get();
  }

  @SuppressWarnings("unused")
  public Object __buildTarget() throws Throwable {
    Object hibernatePersistence = getHibernatePersistenceProvider();
    Object pui = persistenceUnitInfo;
    // When a rebuilder exists, each build uses the info it returns at that moment instead of the
    // stored object.
    if (rebuilder != null)
      pui = rebuilder.jrRebuildPersistenceUnitInfo();
    // Invoked by method name, so the provider needs no shared static type.
    Object factory = ReflectionUtil
        .invoke(hibernatePersistence, "createContainerEntityManagerFactory", pui, integration);
    return getSessionFactory(factory);
  }

  /**
   * Hook that subclasses override to supply another provider.
   */
  protected Object getHibernatePersistenceProvider() {
    return new HibernatePersistenceProvider();
  }
}
