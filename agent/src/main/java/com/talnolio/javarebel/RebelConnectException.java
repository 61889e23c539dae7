/*
 * Interrupted I/O exception for connection failures; InterruptedIOException has no constructor
 * that takes a cause, so the three-argument form attaches it through ThrowableUtils.
 */
package com.talnolio.javarebel;

import java.io.InterruptedIOException;

public class RebelConnectException extends InterruptedIOException {
  public RebelConnectException() {
    super();
  }

  public RebelConnectException(String msg) {
    super(msg);
  }

  public RebelConnectException(String msg, Throwable cause) {
    super(msg);
    ThrowableUtils.initCause(this, cause);
  }
}
