package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Wrappers for {@link ClassEventListener}s.
 */
public class ClassEventListenerUtil {

  /**
   * Wraps the listener so that each event is delivered with the thread context class loader set
   * to the one current at the time of this call. The previous context class loader is restored
   * afterwards.
   */
  public static ClassEventListener bindContextClassLoader(final ClassEventListener listener) {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
          listener.onClassEvent(eventType, klass);
        }
        finally {
          thread.setContextClassLoader(old);
        }
      }

      public int priority() {
        return listener.priority();
      }

      public String toString() {
        return "ContextClassLoaderBound[" + listener + "]";
      }
    };
  }
}
