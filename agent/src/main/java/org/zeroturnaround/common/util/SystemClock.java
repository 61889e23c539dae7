package org.zeroturnaround.common.util;

/**
 * The JVM's wall clock.
 */
public class SystemClock implements Clock {

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
