/*
 * Reads the two debugger counters from the preferences into a map for a stats message, and deletes
 * both once the message was sent.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Debugger usage counters kept in the preferences until a stats message carries them.
 */
public class DebuggerUtil {

  public static final String DEBUGGER_SESSIONS_KEY = "debugger.sessions";
  public static final String DEBUGGER_LAST_SESSION_KEY = "debugger.last-session";

  public static Map<String, String> getDebuggerStats(Preferences preferences) {
    Map<String, String> map = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_SESSIONS_KEY);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_LAST_SESSION_KEY);
    return map;
  }

  /**
   * Removing both keys means a later getDebuggerStats finds neither until they are stored again.
   */
  public static void notifyStatsSentSuccessfully(Preferences preferences) {
    preferences.remove(DEBUGGER_SESSIONS_KEY);
    preferences.remove(DEBUGGER_LAST_SESSION_KEY);
  }
}
