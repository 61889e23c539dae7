package org.zeroturnaround.javarebel;

import java.lang.ref.Reference;

/**
 * Access to class reloading: checks, listeners and reinitialization.
 *
 * @see ReloaderFactory#getInstance()
 */
public interface Reloader {

  boolean isReloadEnabled();

  /**
   * @return true if the class is managed and can be reloaded
   */
  boolean isReloadableClass(Class clazz);

  /**
   * @return true if the class is being reloaded right now
   */
  boolean isReloadingClass(Class clazz);

  /**
   * Checks the class, or the types a proxy class is built on, and reloads it if it changed.
   *
   * @return true if a change was found
   */
  boolean checkAndReload(Class clazz);

  void addReloadCheckListener(Class clazz, ReloadCheckListener listener);

  /**
   * Runs the given task (e.g. one that clears a framework's metadata cache) before each round of
   * change checks, at most once per tick of the check counter. The task is held weakly.
   */
  void addBeforeReloadCheck(Runnable check);

  void addClassReloadListener(ClassEventListener listener);

  /**
   * Adds a listener that is told only of the events of the given class. The class is held weakly.
   */
  default void addClassReloadListener(Class clazz, final ClassEventListener listener) {
    final java.lang.ref.WeakReference ref = new java.lang.ref.WeakReference(clazz);
    addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        if (klass == ref.get()) {
          listener.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return listener.priority();
      }
    });
  }

  /**
   * Adds a listener that is told only of the events of the given classes. The classes are held
   * weakly.
   */
  default void addClassReloadListener(Class[] classes, final ClassEventListener listener) {
    final java.lang.ref.WeakReference[] refs = new java.lang.ref.WeakReference[classes.length];
    for (int i = 0; i < classes.length; i++)
      refs[i] = new java.lang.ref.WeakReference(classes[i]);
    addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        for (int i = 0; i < refs.length; i++) {
          if (klass == refs[i].get()) {
            listener.onClassEvent(eventType, klass);
            return;
          }
        }
      }

      public int priority() {
        return listener.priority();
      }
    });
  }

  /**
   * Adds a listener that is told of the events of the given class and of its subclasses. The class
   * is held weakly.
   */
  default void addHierarchyReloadListener(Class clazz, final ClassEventListener listener) {
    final java.lang.ref.WeakReference ref = new java.lang.ref.WeakReference(clazz);
    addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        Class root = (Class) ref.get();
        if (root != null && klass != null && root.isAssignableFrom(klass)) {
          listener.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return listener.priority();
      }
    });
  }

  /**
   * Adds a listener held by the given reference; it is dropped once the reference is cleared.
   */
  void addClassReloadListener(Reference listener);

  void removeClassReloadListener(ClassEventListener listener);

  void removeClassReloadListener(Reference listener);

  void addClassLoadListener(ClassEventListener listener);

  void removeClassLoadListener(ClassEventListener listener);

  /**
   * Forces classes to be checked for changes on their next use.
   */
  void forceCheck();

  /**
   * Runs the static initializer of the class again.
   */
  void reinitClass(Class clazz);

  /**
   * Runs the static initializer of the named class again each time it is reloaded.
   */
  void reinitOnReload(String className);

}
