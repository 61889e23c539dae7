package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Passes messages to a backend; a missing backend drops them.
 */
public class LazyInitMessageBackendDecorator implements MessageBackend {

  private final MessageBackend delegate;

  public LazyInitMessageBackendDecorator(MessageBackend delegate) {
    this.delegate = delegate;
  }

  public void sendMessage(ReportMessage message) throws IOException {
    if (delegate != null) {
      delegate.sendMessage(message);
    }
  }
}
