package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * Wrappers for {@link RequestListener}s.
 */
public class RequestListenerUtil {

  /**
   * Wraps the listener so that each callback runs with the thread context class loader set to
   * the one current at the time of this call. The previous context class loader is restored
   * afterwards.
   */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public boolean rawRequest(Object context, Object request, Object response) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
          return listener.rawRequest(context, request, response);
        }
        finally {
          thread.setContextClassLoader(old);
        }
      }

      public void beforeRequest() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
          listener.beforeRequest();
        }
        finally {
          thread.setContextClassLoader(old);
        }
      }

      public void requestFinally() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
          listener.requestFinally();
        }
        finally {
          thread.setContextClassLoader(old);
        }
      }

      public String toString() {
        return "ContextClassLoaderBound[" + listener + "]";
      }
    };
  }
}
