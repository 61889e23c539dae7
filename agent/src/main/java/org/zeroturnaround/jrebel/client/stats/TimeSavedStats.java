/*
 * Builds a plain-text summary of redeploys prevented and hours saved from metrics stored under the
 * user home directory.
 */
package org.zeroturnaround.jrebel.client.stats;

import java.text.NumberFormat;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class TimeSavedStats {

  public static String getText() {
    MetricsStatistics statistics = new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir());
    NumberFormat nf = NumberFormat.getNumberInstance();
    // Whole numbers print without a fraction, e.g. 2.0 hours shows as "2".
    nf.setMinimumFractionDigits(0);
    nf.setMaximumFractionDigits(1);
    float secPerRedeploy = statistics.getRedeployLengthInSeconds();
    String hours = getTimeSavedInHours(statistics.getRedeployCountLast30Days(), secPerRedeploy, nf);
    // Counts today as a day: 0 days of history gives 1, 29 gives 30, and anything longer is capped
    // at 30.
    int totalPeriodLessThan30Days =
      statistics.getHistoryLengthInDays() > 29 ? 30 : statistics.getHistoryLengthInDays() + 1;

    StringBuilder builder = new StringBuilder();
    builder.append("Over the last ").append(totalPeriodLessThan30Days).append(" days JRebel prevented at least ")
      .append(statistics.getRedeployCountLast30Days()).append(" redeploys, saving you about ")
      .append(hours).append(" hours.\n");

    // The all-time line is added only when history is longer than 60 days.
    if (statistics.getHistoryLengthInDays() > 60) {
      String totalHours = getTimeSavedInHours(statistics.getTotalRedeployCount(), secPerRedeploy, nf);
      builder.append("JRebel has prevented at least ").append(statistics.getTotalRedeployCount())
        .append(" redeploys in total, saving you about ").append(totalHours).append(" hours.\n");
    }
    return builder.toString();
  }

  private static String getTimeSavedInHours(long redeployCount, float secPerRedeploy, NumberFormat nf) {
    // Hours equal count times seconds per redeploy over 3600, e.g. 120 × 45 / 3600 = 1.5, and 100
    // × 30 / 3600 = 0.833 prints as "0.8".
    return nf.format((double) redeployCount * secPerRedeploy / 3600);
  }

}
