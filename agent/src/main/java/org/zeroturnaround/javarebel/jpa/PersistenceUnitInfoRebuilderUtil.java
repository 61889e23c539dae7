package org.zeroturnaround.javarebel.jpa;

/**
 * Hands the rebuilder of the entity manager factory being created on this thread to the
 * Hibernate builder made for it.
 */
public class PersistenceUnitInfoRebuilderUtil {

  private static final ThreadLocal<JrPersistenceUnitInfoRebuilder> current = new ThreadLocal<JrPersistenceUnitInfoRebuilder>();

  public static void set(JrPersistenceUnitInfoRebuilder rebuilder) {
    current.set(rebuilder);
  }

  /**
   * The rebuilder set on this thread, or null.
   */
  public static JrPersistenceUnitInfoRebuilder get() {
    return current.get();
  }

  public static void clear() {
    current.remove();
  }
}
