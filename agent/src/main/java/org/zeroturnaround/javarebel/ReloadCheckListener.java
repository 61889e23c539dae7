package org.zeroturnaround.javarebel;

/**
 * Called before a class is checked for changes.
 *
 * @see Reloader#addReloadCheckListener(Class, ReloadCheckListener)
 */
public interface ReloadCheckListener {

  void beforeCheck(ClassLoader loader, String className);

}
