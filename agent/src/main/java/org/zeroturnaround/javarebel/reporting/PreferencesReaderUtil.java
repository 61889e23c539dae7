/*
 * Copies a preference into a string map under its own key when it is set, otherwise puts the
 * default; the map is left unchanged when both are null.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class PreferencesReaderUtil {


  public static void fillMapIfPresent(Map<String, String> map, Preferences preferences, String key) {
    fillMapIfPresent(map, preferences, key, null);
  }

  /**
   * A stored value always wins over defaultVal; the three-argument overload passes null, so a
   * missing key adds nothing.
   */
  public static void fillMapIfPresent(Map<String, String> map, Preferences preferences, String key, String defaultVal) {
    String value = preferences.get(key);
    if (value != null) {
      map.put(key, value);
    } else if (defaultVal != null) {
      map.put(key, defaultVal);
    }
  }
}
