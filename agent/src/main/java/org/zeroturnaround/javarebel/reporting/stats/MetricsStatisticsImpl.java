package org.zeroturnaround.javarebel.reporting.stats;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * The usage history kept in the preferences of the given directory. The history starts at the
 * first use in that directory. Nothing records redeploys or containers yet, so there are no daily
 * entries and the redeploy figures are zero.
 */
public class MetricsStatisticsImpl implements MetricsStatistics {

  private static final String FIRST_USE_KEY = "stats.first-use-time";
  private static final long DAY = 24L * 60 * 60 * 1000;

  private final long firstUse;

  public MetricsStatisticsImpl(File dir) {
    Preferences preferences = PreferencesFactory.getInstance(dir);
    String first = preferences.get(FIRST_USE_KEY);
    if (first == null) {
      first = String.valueOf(System.currentTimeMillis());
      preferences.put(FIRST_USE_KEY, first);
    }
    firstUse = Long.parseLong(first);
  }

  public List<Daily> getDailyStatistics(String firstDate, long untilDate) {
    return Collections.emptyList();
  }

  public String[][] getUsedContainers() {
    return new String[0][];
  }

  public int getHistoryLengthInDays() {
    return (int) ((System.currentTimeMillis() - firstUse) / DAY);
  }

  public int getRedeployLengthInSeconds() {
    return 0;
  }

  public long getRedeployCountLast30Days() {
    return 0;
  }

  public long getRedeployCountLast365Days() {
    return 0;
  }

  public long getTotalRedeployCount() {
    return 0;
  }

  public long getLastRedeployTime() {
    return 0;
  }

  public long getFirstSavedRedeploy() {
    return 0;
  }
}
