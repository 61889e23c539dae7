package org.zeroturnaround.javarebel.spring;

import java.util.Map;

/**
 * A JPA vendor adapter that knows the entity manager factory beans using it and passes changed JPA
 * properties on to them.
 */
public interface JrJpaVendorAdapter {

  void jrSetEntityManagerFactoryBean(JrEntityManagerFactoryBean entityManagerFactoryBean);

  void jrPropagateJpaProperties(Map properties);
}
