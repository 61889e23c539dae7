package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Remembers the first reload of this installation: the reload message that sees it first says so,
 * and stats messages carry its time.
 */
public class FirstReloadUtil {

  public static final String FIRST_RELOAD_TIME_KEY = "first-reload.time";

  public static Map<String, String> createPropertiesForReloadMessage(MetricsStatistics statistics, Preferences preferences) {
    Map<String, String> map = new HashMap<String, String>();
    if (preferences.get(FIRST_RELOAD_TIME_KEY) == null) {
      long time = statistics.getLastRedeployTime() > 0 ? statistics.getLastRedeployTime() : System.currentTimeMillis();
      preferences.put(FIRST_RELOAD_TIME_KEY, Long.toString(time));
      map.put("first-reload", "true");
    }
    return map;
  }

  public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics statistics, Preferences preferences) {
    Map<String, String> map = new HashMap<String, String>();
    String time = preferences.get(FIRST_RELOAD_TIME_KEY);
    if (time != null) {
      map.put(FIRST_RELOAD_TIME_KEY, StatisticsMessage.toUtcTimeString(Long.parseLong(time)));
    }
    return map;
  }
}
