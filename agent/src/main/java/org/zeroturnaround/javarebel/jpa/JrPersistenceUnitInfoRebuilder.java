package org.zeroturnaround.javarebel.jpa;

/**
 * Builds a fresh persistence unit info (a javax.persistence.spi.PersistenceUnitInfo) for an
 * entity manager factory that is rebuilt, so classes added since the first build are in it.
 */
public interface JrPersistenceUnitInfoRebuilder {
  Object jrRebuildPersistenceUnitInfo();
}
