/*
 * Throws IllegalArgumentException, with the value appended to the message, when a condition is
 * false.
 */
package com.talnolio.javarebel;

public class Preconditions {

  public static void checkTrue(boolean condition, String message, long value) {
    if (!condition) {
      throw new IllegalArgumentException(message + value);
    }
  }
}
