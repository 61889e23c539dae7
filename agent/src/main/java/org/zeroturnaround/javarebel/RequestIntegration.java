package org.zeroturnaround.javarebel;

/**
 * Registry of {@link RequestListener}s and the entry point the instrumented containers call on
 * each request.
 */
public interface RequestIntegration {

  /**
   * Adds a listener that is notified of requests in every servlet context.
   */
  void addRequestListener(RequestListener listener);

  /**
   * Adds a listener that is notified only of requests in the given servlet context.
   */
  void addRequestListener(RebelServletContext context, RequestListener listener);

  /**
   * Removes the listener, whether it was added for all contexts or for one.
   */
  void removeRequestListener(RequestListener listener);

  /**
   * Passes the raw request to the listeners of the context.
   *
   * @return <code>true</code> if a listener handled the request and the container must skip it
   */
  boolean fireRawRequest(RebelServletContext context, Object request, Object response);

  /**
   * Notifies the listeners of the context that a request is about to be processed.
   */
  void fireBeforeRequest(RebelServletContext context);

  /**
   * Notifies the listeners of the context that a request has been processed.
   */
  void fireRequestFinally(RebelServletContext context);
}
