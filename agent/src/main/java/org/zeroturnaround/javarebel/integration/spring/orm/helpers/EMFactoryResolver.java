/*
 * Contract for objects that return the current EntityManagerFactory for a named requesting bean.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.helpers;

import javax.persistence.EntityManagerFactory;

public interface EMFactoryResolver {
  EntityManagerFactory jrResolveFactory(String requestingBean);
}
