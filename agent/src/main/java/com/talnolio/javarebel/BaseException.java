package com.talnolio.javarebel;

/**
 * Base of the project's unchecked exceptions with an optional message.
 */
public class BaseException extends RuntimeException {

  public BaseException() {
  }

  public BaseException(String message) {
    super(message);
  }
}
