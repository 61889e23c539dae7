/*
 * Connection exception subtype for timeouts, created without a message.
 */
package com.talnolio.javarebel;

public class RebelTimeoutException extends RebelConnectException {
  public RebelTimeoutException() {
    super();
  }
}
