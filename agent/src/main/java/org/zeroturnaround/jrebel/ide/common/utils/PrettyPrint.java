package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Readable forms of values for log lines.
 */
public class PrettyPrint {

  /**
   * A duration in milliseconds as days, hours, minutes and seconds, e.g. "1d 2h 3m 4s".
   */
  public static String duration(long millis) {
    StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
    long s = Math.abs(millis) / 1000;
    long d = s / 86400, h = s / 3600 % 24, m = s / 60 % 60;
    if (d > 0) sb.append(d).append("d ");
    if (d > 0 || h > 0) sb.append(h).append("h ");
    if (d > 0 || h > 0 || m > 0) sb.append(m).append("m ");
    return sb.append(s % 60).append('s').toString();
  }
}
