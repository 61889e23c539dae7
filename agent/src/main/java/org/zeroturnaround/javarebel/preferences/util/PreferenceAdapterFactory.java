/*
 * Hands out typed preference objects bound to this factory, which subclasses complete by supplying
 * the Preferences instance.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public abstract class PreferenceAdapterFactory {

  public BooleanPreference getBooleanPref(String key, Boolean defaultValue) {
    return new BooleanPreference(key, defaultValue, this);
  }

  public IntegerPreference getIntegerPref(String key, Integer defaultValue) {
    return new IntegerPreference(key, defaultValue, this);
  }

  public LongPreference getLongPref(String key, Long defaultValue) {
    return new LongPreference(key, defaultValue, this);
  }

  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(key, defaultValue, this);
  }

  /**
   * Called on every read and write of each typed preference, so they always use whatever instance
   * this returns at that time.
   */
  public abstract Preferences getPrefs();

}
