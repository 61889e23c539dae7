package org.zeroturnaround.javarebel.integration.support;

/**
 * A boolean flag that can be read and changed atomically, for code that must not depend on
 * <code>java.util.concurrent</code>.
 */
public class AtomicBoolean {

  private volatile boolean value;

  public AtomicBoolean() {
  }

  public AtomicBoolean(boolean initialValue) {
    value = initialValue;
  }

  public boolean get() {
    return value;
  }

  public synchronized void set(boolean newValue) {
    value = newValue;
  }

  /**
   * Sets the flag to <code>update</code> only if it currently equals <code>expect</code>.
   * Returns whether the flag was changed.
   */
  public synchronized boolean compareAndSet(boolean expect, boolean update) {
    if (value != expect) {
      return false;
    }
    value = update;
    return true;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
