package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * A request listener that does nothing on any hook; subclasses override the hooks they need.
 * Listeners with a higher priority run first.
 */
public abstract class RequestListenerAdapter implements RequestListener {

  private final int priority;

  public RequestListenerAdapter() {
    this(0);
  }

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public int priority() {
    return priority;
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }
}
