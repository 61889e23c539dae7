/*
 * Lazily creates one shared preference adapter factory backed by the preference store for the user
 * home directory.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class PreferencesWrapper extends PreferenceAdapterFactory {
  private static PreferencesWrapper instance;
  /**
   * Opened once when the class loads, before any getInstance call, and shared by every caller.
   */
  private static Preferences prefs = PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());

  /**
   * Synchronized so concurrent first calls still create just one instance.
   */
  public static synchronized PreferencesWrapper getInstance() {
    if (instance == null) {
      instance = new PreferencesWrapper();
    }
    return instance;
  }

  public Preferences getPrefs() {
    return prefs;
  }
}
