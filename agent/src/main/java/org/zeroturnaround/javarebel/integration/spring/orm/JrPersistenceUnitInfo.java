package org.zeroturnaround.javarebel.integration.spring.orm;

import java.io.File;
import java.util.Collection;

/**
 * Additional methods for {@link org.springframework.orm.jpa.persistenceunit.SpringPersistenceUnitInfo}.
 * <p>
 * Adding this interface allows to hold the scanned roots.
 */
public interface JrPersistenceUnitInfo {

  /**
   * Receives the roots collected by JrScannerContext while the default persistence unit is built.
   */
  void jrSetScanned(Collection<File> scanned);

  Collection<File> jrGetScanned();
}
