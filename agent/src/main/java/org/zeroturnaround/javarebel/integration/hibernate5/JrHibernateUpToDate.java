/*
 * Adds to the update checker a callback that takes a reloaded entity class.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

public interface JrHibernateUpToDate extends UpdateChecker {

  void onEntityClassReload(Class<?> reloadedClass);

}
