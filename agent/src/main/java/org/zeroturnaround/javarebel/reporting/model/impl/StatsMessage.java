/*
 * Produces the daily "stats" report by extending the base statistics payload with one day's
 * counters from MetricsStatistics.Daily, lifetime totals, Tomcat-only timing figures and values
 * gathered from preferences and helper utilities. Preferences are reached both directly and
 * through an adapter factory wrapping the same store. fillValues has a side effect: outside
 * remoting it sets the stats.is-first.sent flag, so only the first such fill adds stats.is-first.
 * getTimestamp is overridden to the end of the reported day.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Report message used to send application statistics.
 */
public final class StatsMessage extends StatisticsMessage {

  private final MetricsStatistics.Daily daily;
  /**
   * May be null; fillValues checks for that before reading the first row.
   */
  private final String[][] usedContainers;
  private final long reloadCount;
  private final long startupCount;
  private final Preferences preferences;
  /**
   * Lets helpers that take a PreferenceAdapterFactory read the same preferences; only getPrefs is
   * overridden here.
   */
  private final PreferenceAdapterFactory preferenceAdapter;
  
  /**
   * Constructor method.
   * 
   * @param info SDK specific license information which is needed to extract a few needed values from the API
   * @param daily daily statistics itself, which contains all important values as well
   * @param usedContainers various applications servers that have been detected to be in use
   * @param reloadCount total reload count
   * @param startupCount total startup count
   * @param userMetadata user-specific metadata
   * @param jRebelMetadata supplied information from the agent itself regarding the execution
   * @param preferences facility that handles persistent storage
   * @param statistics how many times reloading and restarts have been performed on this application.
   */
  public StatsMessage(Licensing.SDKLicenseInfo info, MetricsStatistics.Daily daily, String[][] usedContainers,
      long reloadCount, long startupCount, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Preferences preferences, MetricsStatistics statistics) {
    // Fixes the message name to "stats" and the type to MessageType.Stats.
    super("stats", MessageType.Stats, info, userMetadata, jRebelMetadata, statistics);
    this.daily = daily;
    this.usedContainers = usedContainers;
    this.reloadCount = reloadCount;
    this.startupCount = startupCount;
    this.preferences = preferences;
    this.preferenceAdapter = new PreferenceAdapterFactory() {
      public Preferences getPrefs() {
        return StatsMessage.this.preferences;
      }
    };
  }

  /**
   * Base keys are added first, then the daily and preference-derived keys.
   */
  protected void fillValues() {
    super.fillValues();
    addValue("started", String.valueOf(Boolean.TRUE));
    // The reported day is rendered as a date only, while stats.latest-time carries the base
    // timestamp.
    addValue("stats.for-date", getUTCTimestampFor(daily.getDate(), "yyyy-MM-dd"));
    // super is used explicitly to bypass this class's getTimestamp override, which would return
    // the end of the day instead.
    addValue("stats.latest-time", super.getTimestamp());
    addValue("app-size.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    addValue("app-size.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    addValue("app-size.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));
    addValue("reload.count-griffin", daily.getStat(MetricsStatistics.DailyStatType.RELOAD));
    addValue("startup.count-griffin", daily.getStat(MetricsStatistics.DailyStatType.STARTUP));
    addValue("reload.count-legacy", daily.getStat(MetricsStatistics.DailyStatType.LEGACY_RELOAD));
    addValue("startup.count-legacy", daily.getStat(MetricsStatistics.DailyStatType.LEGACY_STARTUP));
    // Daily reloads are the sum of both counters. For example, 4 RELOAD plus 2 LEGACY_RELOAD gives
    // 6.
    addValue("reload.count", daily.getStat(MetricsStatistics.DailyStatType.RELOAD) + daily.getStat(MetricsStatistics.DailyStatType.LEGACY_RELOAD));
    // Lifetime totals are sent as strings, while daily counts are passed unconverted.
    addValue("reload.count-total", String.valueOf(reloadCount));
    addValue("startup.count", daily.getStat(MetricsStatistics.DailyStatType.STARTUP) + daily.getStat(MetricsStatistics.DailyStatType.LEGACY_STARTUP));
    addValue("startup.count-total", String.valueOf(startupCount));
    addValue("log.agent.level", jRebelMetadata.logLevel);
    // Repeats the daily counters under hyphen-separated key names.
    addValue("reload-count-griffin", daily.getStat(MetricsStatistics.DailyStatType.RELOAD));
    addValue("startup-count-griffin", daily.getStat(MetricsStatistics.DailyStatType.STARTUP));
    addValue("reload-count-legacy", daily.getStat(MetricsStatistics.DailyStatType.LEGACY_RELOAD));
    addValue("startup-count-legacy", daily.getStat(MetricsStatistics.DailyStatType.LEGACY_STARTUP));
    // Timing and pattern values are sent only when the first detected container is "TOMCAT". A
    // null or empty container list skips them.
    if (usedContainers != null && usedContainers.length > 0 && "TOMCAT".equals(usedContainers[0][0])) {
      addValue("average-time-by-deploy", daily.getAverageTimeByDeploy());
      addValue("average-time-by-restart", daily.getAverageTimeByStart());
      addValue("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
      addValue("time-saved-by-restart", daily.getAverageTimeSavedByStart());
      addValue("development-pattern", daily.getDevelopmentPattern());
    }
    // Arbitrary daily properties are copied verbatim under their own keys.
    for (Map.Entry<String, String> e : daily.getProperties().entrySet()) {
      addValue(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, String> e : FirstReloadUtil.createPropertiesForStatsMessage(statistics, preferences).entrySet()) {
      addValue(e.getKey(), e.getValue());
    }

    for (Map.Entry<String, String> e : XRebelUtil.getXRebelStats(preferences).entrySet()) {
      addValue(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, String> e : DebuggerUtil.getDebuggerStats(preferences).entrySet()) {
      addValue(e.getKey(), e.getValue());
    }
    String eclipseOptVersion = OptimizerUtil.getEclipseOptimizerVersion();
    if (eclipseOptVersion != null) {
      addValue("tools.optimizer-for-eclipse", eclipseOptVersion);
    }
    String intellijOptVersion = OptimizerUtil.getIntellijOptimizerVersion();
    if (intellijOptVersion != null) {
      addValue("tools.optimizer-for-intellij", intellijOptVersion);
    }

    // Skipped for remoting; an unset count is sent as "0".
    if (!info.isLicenseSourceRemoting()) {
      addValue("ide.projects-with-jrebel", preferences.get("ide.projects-with-jrebel", "0"));
    }
    String generatedBy = preferences.get("rebel-xml.generated-by");
    if (generatedBy != null) {
      addValue("rebel-xml.generated-by", generatedBy);
    }
    // RemoteStatsUtil reads preferences through the adapter and returns Object values.
    for (Map.Entry<String, Object> e : RemoteStatsUtil.getStats(preferenceAdapter).entrySet()) {
      addValue(e.getKey(), e.getValue());
    }
    String startupScenario = preferences.get("ide.startup-scenario");
    if (startupScenario != null) {
      addValue("ide.startup-scenario", startupScenario);
    }
    // The flag defaults to false and is set to true before the track-only key is added, so later
    // fills skip it. Remoting sessions neither add the key nor set the flag.
    BooleanPreference statsIsFirstSent = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
    if (!statsIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
      statsIsFirstSent.setValue(true);
      addTrackOnlyValue("stats.is-first", true);
    }
  }

  @Override
  public String getTimestamp() {
    // Appends a fixed end-of-day UTC suffix to the string form of the daily date, making the
    // timestamp the last millisecond of that day.
    return daily.getDate() + "T23:59:59.999Z";
  }
}
