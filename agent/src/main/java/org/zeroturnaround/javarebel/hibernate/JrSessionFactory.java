package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.integration.hibernate5.JrHibernateUpToDate;

/**
 * Hibernate's session factory at run time; see SessionFactoryImplCBP.
 */
public interface JrSessionFactory {
  void setBuilder(WatchableBuilder builder);

  WatchableBuilder getBuilder();

  void setUpToDate(JrHibernateUpToDate upToDate);

  JrHibernateUpToDate getUpToDate();

  void setListener(JrSessionFactoryListener listener);

  JrSessionFactoryListener getListener();

  void addEntityManagerFactory(JrEntityManagerFactory emf);

  /** Takes over the state of the given factory (SessionFactoryImplCBP generates it). */
  void copy(Object old);
}
