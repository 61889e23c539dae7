package org.zeroturnaround.javarebel.integration.spring.orm;

/**
 * Additional methods for {@link org.springframework.orm.jpa.persistenceunit.PersistenceManagedTypes}.
 * <p>
 * Adding this interface allows to rescan classes.
 */
public interface JrPersistenceManagedTypes {

  void jrSetPackagesToScan(String[] packagesToScan);

  String[] jrGetPackagesToScan();

  void jrSetClassLoader(ClassLoader classLoader);

  ClassLoader jrGetClassLoader();

  /**
   * The scanner is typed as Object, so this interface compiles without any Spring scanner type.
   */
  void jrSetScanner(Object scanner);

  Object jrRescanClasses();
}
