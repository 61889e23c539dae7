package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Holds the usage statistics the client reports from; set by the client at its start.
 */
public class MetricsStatisticsProvider {

  private static volatile MetricsStatistics instance;

  public static MetricsStatistics getInstance() {
    return instance;
  }

  public static void setInstance(MetricsStatistics statistics) {
    instance = statistics;
  }
}
