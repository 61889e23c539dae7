package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Factory to obtain the {@link RequestIntegration} instance.
 */
public class RequestIntegrationFactory {

  private static final RequestIntegration INSTANCE = new DefaultRequestIntegration();

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }

  /**
   * Keeps the listeners in registration order. A listener added for one context holds that
   * context weakly and is dropped once the context is collected. Listener failures are logged and
   * do not stop the request or the other listeners.
   */
  static class DefaultRequestIntegration implements RequestIntegration {

    /**
     * Entries in registration order, guarded by synchronized on the list.
     */
    private final List entries = new ArrayList();

    public void addRequestListener(RequestListener listener) {
      add(null, listener);
    }

    public void addRequestListener(RebelServletContext context, RequestListener listener) {
      add(context, listener);
    }

    private void add(RebelServletContext context, RequestListener listener) {
      if (listener == null) {
        throw new IllegalArgumentException("listener should not be null");
      }
      synchronized (entries) {
        entries.add(new Entry(context, listener));
      }
    }

    public void removeRequestListener(RequestListener listener) {
      synchronized (entries) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
          if (((Entry) it.next()).listener == listener) {
            it.remove();
          }
        }
      }
    }

    /**
     * Returns a snapshot of the listeners for the context, purging entries whose context is gone.
     */
    private RequestListener[] getListeners(RebelServletContext context) {
      List result = new ArrayList();
      synchronized (entries) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
          Entry e = (Entry) it.next();
          if (e.context == null) {
            result.add(e.listener);
            continue;
          }
          Object c = e.context.get();
          if (c == null) {
            it.remove();
          }
          else if (c == context) {
            result.add(e.listener);
          }
        }
      }
      return (RequestListener[]) result.toArray(new RequestListener[result.size()]);
    }

    public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
      RequestListener[] listeners = getListeners(context);
      for (int i = 0; i < listeners.length; i++) {
        try {
          if (listeners[i].rawRequest(context, request, response)) {
            return true;
          }
        }
        catch (Throwable t) {
          LoggerFactory.getInstance().error(t);
        }
      }
      return false;
    }

    public void fireBeforeRequest(RebelServletContext context) {
      RequestListener[] listeners = getListeners(context);
      for (int i = 0; i < listeners.length; i++) {
        try {
          listeners[i].beforeRequest();
        }
        catch (Throwable t) {
          LoggerFactory.getInstance().error(t);
        }
      }
    }

    public void fireRequestFinally(RebelServletContext context) {
      RequestListener[] listeners = getListeners(context);
      for (int i = 0; i < listeners.length; i++) {
        try {
          listeners[i].requestFinally();
        }
        catch (Throwable t) {
          LoggerFactory.getInstance().error(t);
        }
      }
    }
  }

  /**
   * A listener with the context it is limited to, or a null context for all contexts.
   */
  private static class Entry {
    final WeakReference context;
    final RequestListener listener;

    Entry(RebelServletContext context, RequestListener listener) {
      this.context = context == null ? null : new WeakReference(context);
      this.listener = listener;
    }
  }
}
