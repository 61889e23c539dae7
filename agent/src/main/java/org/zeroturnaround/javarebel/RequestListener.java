package org.zeroturnaround.javarebel;

/**
 * Receives callbacks around each request handled by an integrated container. Listeners are
 * registered through {@link RequestIntegration}.
 */
public interface RequestListener {

  /**
   * Called before the container processes the request. Returning <code>true</code> marks the
   * request as handled, so the container skips it and no further callbacks are made.
   *
   * @param context the servlet context of the request
   * @param request the container's request object
   * @param response the container's response object
   * @return <code>true</code> if the request was fully handled by this listener
   */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  /**
   * Called before the request is processed, after no listener handled the raw request.
   */
  void beforeRequest() throws Exception;

  /**
   * Called after the request was processed, also when processing failed.
   */
  void requestFinally() throws Exception;
}
