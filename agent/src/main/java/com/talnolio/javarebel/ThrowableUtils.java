package com.talnolio.javarebel;

/**
 * Helpers for exceptions.
 */
public class ThrowableUtils {

  /**
   * Sets the cause unless it is already set; returns false when that was not possible.
   */
  public static boolean initCause(Throwable throwable, Throwable cause) {
    try {
      throwable.initCause(cause);
      return true;
    } catch (IllegalStateException e) {
      return false;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
