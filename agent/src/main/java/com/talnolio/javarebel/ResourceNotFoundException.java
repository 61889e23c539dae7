package com.talnolio.javarebel;

/**
 * A class or resource the core needs could not be found; unchecked, so visitors can throw it.
 */
public class ResourceNotFoundException extends RuntimeException {

  public ResourceNotFoundException(Throwable cause) {
    super(cause);
  }
}
