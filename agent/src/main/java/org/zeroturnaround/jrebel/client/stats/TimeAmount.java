/*
 * Immutable duration in milliseconds; the factories convert seconds or hours, and toDays rounds
 * down.
 */
package org.zeroturnaround.jrebel.client.stats;

/**
 * An amount of time, kept in milliseconds.
 */
public final class TimeAmount {

  private final long millis;

  private TimeAmount(long millis) {
    this.millis = millis;
  }

  public static TimeAmount milliseconds(long millis) {
    return new TimeAmount(millis);
  }

  public static TimeAmount seconds(long seconds) {
    return new TimeAmount(seconds * 1000L);
  }

  public static TimeAmount hours(long hours) {
    // For example, hours(2) gives 2 × 3,600,000 = 7,200,000 ms.
    return new TimeAmount(hours * 60L * 60L * 1000L);
  }

  public long toMilliseconds() {
    return millis;
  }

  public long toDays() {
    // Integer division drops part days: 47 hours, or 169,200,000 ms, gives 1.
    return millis / (24L * 60L * 60L * 1000L);
  }
}
