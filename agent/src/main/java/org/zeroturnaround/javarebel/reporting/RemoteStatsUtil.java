/*
 * Collects the nps.* and ide-support.* preferences into a map for stats reporting, and removes
 * most of them once stats have been sent. Reading uses typed adapters from
 * PreferenceAdapterFactory while removal uses raw Preferences, so the key strings in the two
 * methods must stay in step.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferencesAdapter;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class RemoteStatsUtil {

  public static Map<String, Object> getStats(PreferenceAdapterFactory preferenceAdapter) {
    Map<String, Object> map = new HashMap<String, Object>();
    boolean isShown = preferenceAdapter.getBooleanPref("nps.notification.shown", false).getValue();
    // The nps.* values are reported only when nps.notification.shown is true, and the score and
    // showing values only when nps.time-submitted is also present; that timestamp is stored as a
    // UTC time string, not as raw milliseconds.
    if (isShown) {
      addValue(map, "nps.notification.shown", isShown);
      LongPreference timeSubmitted = preferenceAdapter.getLongPref("nps.time-submitted", 0L);
      if (timeSubmitted.isPresent()) {
        addValue(map, "nps.time-submitted", StatisticsMessage.toUtcTimeString(timeSubmitted.getValue()));
        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.score", -1));
        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.showing-time", -1));
        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.showing-count", -1));
      }
    }

    // The ide-support.* values are reported whenever present, independent of the nps.* branch.
    addIfPresent(map, preferenceAdapter.getStringPref("ide-support.send-time", null));
    addIfPresent(map, preferenceAdapter.getBooleanPref("ide-support.send-result", null));
    addIfPresent(map, preferenceAdapter.getStringPref("ide-support.issue", null));
    addIfPresent(map, preferenceAdapter.getIntegerPref("ide-support.zip-size-kb", null));

    addIfPresent(map, preferenceAdapter.getIntegerPref("ide-support.total-usage-count", null));
    return map;
  }

  /**
   * Removes every reported key except ide-support.total-usage-count, which stays stored and shows
   * up in every later getStats result.
   */
  public static void notifyStatsSentSuccessfully(Preferences preferences) {
    preferences.remove("nps.showing-count");
    preferences.remove("nps.time-submitted");
    preferences.remove("nps.notification.shown");
    preferences.remove("nps.score");
    preferences.remove("nps.showing-time");
    preferences.remove("ide-support.send-time");
    preferences.remove("ide-support.send-result");
    preferences.remove("ide-support.issue");
    preferences.remove("ide-support.zip-size-kb");
  }


  private static void addIfPresent(Map<String, Object> map, PreferencesAdapter<?> pref) {
    if (pref.isPresent()) {
      addValue(map, pref.getKey(), pref.getValue());
    }
  }

  private static void addValue(Map<String, Object> map, String key, Object value) {
    map.put(key, value);
  }

}
