package org.zeroturnaround.javarebel;

/**
 * Notified when a managed class is loaded or reloaded. Listeners with a higher
 * {@link #priority()} run first.
 *
 * @see Reloader#addClassReloadListener(ClassEventListener)
 * @see Reloader#addClassLoadListener(ClassEventListener)
 */
public interface ClassEventListener {

  /** The class was loaded for the first time. */
  int EVENT_LOADED = 0;
  /** The class was reloaded. */
  int EVENT_RELOADED = 1;

  /** Priority for core caches that must be cleared before anything else. */
  int PRIORITY_CORE = 10000;
  /** Priority for ordinary listeners. */
  int PRIORITY_DEFAULT = 0;
  /** Priority for web listeners that run after the others. */
  int PRIORITY_WEB = -10000;

  /**
   * @param eventType {@link #EVENT_LOADED} or {@link #EVENT_RELOADED}
   * @param klass the class
   */
  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  /**
   * @return the priority, higher runs earlier
   */
  int priority();

}
