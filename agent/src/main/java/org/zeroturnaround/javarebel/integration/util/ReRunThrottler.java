package org.zeroturnaround.javarebel.integration.util;

/**
 * Lets an action run at most once per interval. Each call to {@link #shouldThrottle()} that
 * returns <code>false</code> starts a new interval; calls within that interval return
 * <code>true</code>. Thread safe.
 */
public class ReRunThrottler {

  /**
   * The interval used by the no-argument constructor, in milliseconds.
   */
  public static final int DEFAULT_INTERVAL = 1000;

  private final long interval;
  private long lastRun;
  private boolean ran;

  public ReRunThrottler() {
    this(DEFAULT_INTERVAL);
  }

  /**
   * @param interval minimal time in milliseconds between two runs; zero or less never throttles
   */
  public ReRunThrottler(int interval) {
    this.interval = interval;
  }

  /**
   * Returns <code>true</code> when the last run was less than the interval ago. Otherwise records
   * now as the time of the last run and returns <code>false</code>, so the caller should run.
   */
  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (ran && now - lastRun < interval && now >= lastRun)
      return true;
    ran = true;
    lastRun = now;
    return false;
  }
}
