package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;
import java.util.Map;

/**
 * Usage history (redeploys avoided, daily counts) that reporting messages carry.
 */
public interface MetricsStatistics {

  enum DailyStatType {
    RELOADABLE_CLASSES, MAX_HEAP_SIZE, MAX_MEMORY_USED, RELOAD, STARTUP, LEGACY_RELOAD, LEGACY_STARTUP
  }

  interface Daily {
    /** yyyy-MM-dd */
    String getDate();

    long getStat(DailyStatType type);

    long getAverageTimeByDeploy();

    long getAverageTimeByStart();

    long getAverageTimeSavedByDeploy();

    long getAverageTimeSavedByStart();

    String getDevelopmentPattern();

    Map<String, String> getProperties();
  }

  List<Daily> getDailyStatistics(String firstDate, long untilDate);

  /** Rows of container name and version, never null. */
  String[][] getUsedContainers();

  int getHistoryLengthInDays();

  int getRedeployLengthInSeconds();

  long getRedeployCountLast30Days();

  long getRedeployCountLast365Days();

  long getTotalRedeployCount();

  long getLastRedeployTime();

  long getFirstSavedRedeploy();
}
