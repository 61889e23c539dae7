/*
 * Builds like its parent, but takes the persistence provider from Spring's
 * HibernateJpaVendorAdapter.
 */
package org.hibernate.jpa;

import java.util.Map;

import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

public class SpringJpaBuilder extends HibernateBuilderPU {
  public SpringJpaBuilder(Object persistenceUnitInfo, Map<?, ?> integration) {
    super(persistenceUnitInfo, integration);
  }

  @Override
  protected Object getHibernatePersistenceProvider() {
    return new HibernateJpaVendorAdapter().getPersistenceProvider();
  }

}
