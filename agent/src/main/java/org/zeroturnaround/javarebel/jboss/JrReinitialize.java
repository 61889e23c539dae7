package org.zeroturnaround.javarebel.jboss;

/**
 * Added to JBoss EJB containers and descriptors: rebuilds what was derived from the bean classes.
 */
public interface JrReinitialize {

  void jrReinitialize();
}
