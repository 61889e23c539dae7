package org.zeroturnaround.javarebel.hibernate;

/**
 * Hibernate's entity manager factory at run time; see EntityManagerFactoryImplCBP. The metadata is
 * Hibernate's MetadataImplementor.
 */
public interface JrEntityManagerFactory {
  void jrReconfigure(Object metadata);

  Object jrGetMetadata();
}
