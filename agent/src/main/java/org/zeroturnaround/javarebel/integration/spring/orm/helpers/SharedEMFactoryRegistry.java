/*
 * Maps each registered EntityManager to the resolver and bean name that created it, so that
 * resolve can ask that resolver for a current factory on demand.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.helpers;

import java.util.Map;
import java.util.WeakHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * A registry of beans capable of resolving EntityManagerFactories for specified managed EntityManagers
 */
public class SharedEMFactoryRegistry {
  /**
   * Weak keys let an entry disappear once its EntityManager is otherwise unreachable; keys match
   * by equals and hashCode, and registering the same EntityManager again replaces its context.
   */
  private static final Map factoryMap = new WeakHashMap();

  public static synchronized void register(EntityManager em, EMFactoryResolver resolver, String requestingBean) {
    synchronized (factoryMap) {
      factoryMap.put(em, new CreationContext(resolver, requestingBean));
    }
  }

  public static EntityManagerFactory resolve(Object entityManager) {
    CreationContext context = getContext(entityManager);
    if (context != null) {
      // The resolver is called outside any lock, and a null return from it is passed through
      // unchanged.
      return context.resolver.jrResolveFactory(context.requestingBean);
    }
    return null;
  }

  private static synchronized CreationContext getContext(Object em) {
    return (CreationContext) factoryMap.get(em);
  }

  private static class CreationContext {
    public final EMFactoryResolver resolver;
    public final String requestingBean;

    private CreationContext(EMFactoryResolver resolver, String requestingBean) {
      this.resolver = resolver;
      this.requestingBean = requestingBean;
    }
  }
}
