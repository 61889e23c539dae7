package com.talnolio.javarebel;

/**
 * A licence answer or key could not be read or checked.
 */
public class LicenseException extends Exception {

  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
