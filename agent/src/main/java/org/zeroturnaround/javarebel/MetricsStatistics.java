package org.zeroturnaround.javarebel;

import java.util.List;

/**
 * Gives access to the usage statistics collected per day.
 */
public interface MetricsStatistics {

  /**
   * The statistics of one finished day.
   */
  interface Daily {

    /**
     * Returns the day, formatted as <code>yyyy-MM-dd</code>.
     */
    String getDate();
  }

  /**
   * Returns the statistics of the finished days after the given day, oldest first.
   *
   * @param lastDate the last day already handled, as <code>yyyy-MM-dd</code>, or
   *          <code>null</code> for all recorded days
   * @return the daily statistics, never <code>null</code>
   */
  List<Daily> getDailyStatistics(String lastDate);
}
