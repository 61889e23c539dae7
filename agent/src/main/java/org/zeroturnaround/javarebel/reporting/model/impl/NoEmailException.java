package org.zeroturnaround.javarebel.reporting.model.impl;

/**
 * Thrown when a message needs the licence e-mail and the licence has none.
 */
public class NoEmailException extends RuntimeException {

  public NoEmailException() {
    super("The license has no e-mail");
  }
}
