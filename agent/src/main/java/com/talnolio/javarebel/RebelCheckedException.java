/*
 * Checked exception that takes an optional message and carries no cause.
 */
package com.talnolio.javarebel;

public class RebelCheckedException extends Exception {
  public RebelCheckedException() {
    super();
  }

  public RebelCheckedException(String message) {
    super(message);
  }
}
