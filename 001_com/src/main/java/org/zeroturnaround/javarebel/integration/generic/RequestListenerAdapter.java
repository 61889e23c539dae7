package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * A request listener that handles no raw request and does nothing around requests; subclasses
 * override the callbacks they need.
 */
public class RequestListenerAdapter implements RequestListener {

  private final int priority;

  public RequestListenerAdapter() {
    this(0);
  }

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return priority;
  }
}
