package org.zeroturnaround.javarebel.spring;

import java.util.Map;

import org.zeroturnaround.javarebel.hibernate.JrSqlStatementLogger;

/**
 * Spring's entity manager factory bean at run time; see AbstractEntityManagerFactoryBeanCBP.
 */
public interface JrEntityManagerFactoryBean {
  /**
   * Merges the properties into the bean's JPA properties and passes the result to its SQL logger.
   */
  void jrUpdateJpaPropertyMap(Map properties);

  void jrSetSqlStatementLogger(JrSqlStatementLogger sqlStatementLogger);
}
