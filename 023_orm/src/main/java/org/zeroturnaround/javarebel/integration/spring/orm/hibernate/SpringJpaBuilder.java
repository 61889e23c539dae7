/*
 * Adapts a Spring persistence-unit setup to HibernateBuilderPUBase, and takes the Hibernate
 * persistence provider from a new HibernateJpaVendorAdapter.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.hibernate;

import java.util.Map;

import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.zeroturnaround.javarebel.hibernate.HibernateBuilderPUBase;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Supplies the Hibernate persistence provider through Spring's HibernateJpaVendorAdapter.
 */
public class SpringJpaBuilder extends HibernateBuilderPUBase {

  public SpringJpaBuilder(Object persistenceUnitInfo, Map<?, ?> integration) {
    super(persistenceUnitInfo, (Map) integration);
  }

  protected Object getHibernatePersistenceProvider() {
    // The provider comes from a reflective, argument-free call to getPersistenceProvider on an
    // adapter created fresh for each request.
    return ReflectionUtil.invokeByArgs(new HibernateJpaVendorAdapter(), "getPersistenceProvider", new Object[0]);
  }
}
