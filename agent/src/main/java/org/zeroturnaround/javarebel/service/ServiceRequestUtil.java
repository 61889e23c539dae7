package org.zeroturnaround.javarebel.service;

import java.lang.ref.WeakReference;

/**
 * Wrappers for {@link ServiceRequestListener}s.
 */
public class ServiceRequestUtil {

  /**
   * Wraps the listener so that each callback runs with the thread context class loader set to the
   * one current at the time of this call. The previous context class loader is restored afterwards.
   */
  public static ServiceRequestListener bindContextClassLoader(final ServiceRequestListener listener) {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return new ServiceRequestListener() {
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

  /**
   * Holds the listener weakly; once it is collected the wrapper removes itself from the registry.
   */
  public static ServiceRequestListener weak(ServiceRequestListener listener) {
    final WeakReference ref = new WeakReference(listener);
    return new ServiceRequestListener() {
      private ServiceRequestListener target() {
        ServiceRequestListener target = (ServiceRequestListener) ref.get();
        if (target == null)
          ServiceRequestIntegrationFactory.getInstance().removeRequestListener(this);
        return target;
      }

      public void beforeRequest() throws Exception {
        ServiceRequestListener target = target();
        if (target != null)
          target.beforeRequest();
      }

      public void requestFinally() throws Exception {
        ServiceRequestListener target = target();
        if (target != null)
          target.requestFinally();
      }

      public String toString() {
        return "Weak[" + ref.get() + "]";
      }
    };
  }
}
