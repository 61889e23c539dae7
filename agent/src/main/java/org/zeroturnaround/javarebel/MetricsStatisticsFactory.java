package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.List;

/**
 * Factory to obtain the {@link MetricsStatistics} instance.
 */
public class MetricsStatisticsFactory {

  private static final MetricsStatistics INSTANCE = new DefaultMetricsStatistics();

  public static MetricsStatistics getInstance() {
    return INSTANCE;
  }

  /**
   * Records nothing, so there are never any daily statistics.
   */
  static class DefaultMetricsStatistics implements MetricsStatistics {

    public List<Daily> getDailyStatistics(String lastDate) {
      return Collections.emptyList();
    }
  }
}
