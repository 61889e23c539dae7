package org.hibernate;

import org.hibernate.internal.SessionFactoryImpl;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory.Builder;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

/**
 * Session factory that allows direct access to the builder it was configured with.
 */
public interface ReloadableSessionFactory {
	void setBuilder(Builder builder);

    /**
     * The checker decides when this factory must be rebuilt. HibernateUpdateCheckHelper sets it
     * together with the builder.
     */
    void setUpToDate(UpdateChecker updateChecker);

	Object getBuilder();

	void copy(SessionFactoryImpl sessionFactory);

	void setListener(ReloadableSessionFactoryListener listener);
	
	void addEntityManagerFactory(ReloadableEntityManagerFactory emf);
}
