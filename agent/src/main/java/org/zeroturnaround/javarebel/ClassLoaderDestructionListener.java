package org.zeroturnaround.javarebel;

/**
 * Notified when a registered class loader is destroyed.
 *
 * @see Integration#addClassLoaderDestructionListener(ClassLoader, ClassLoaderDestructionListener)
 */
public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader loader);

}
