/*
 * String setting stored as is, so both conversions return their argument unchanged.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class StringPreference extends PreferencesAdapter<String> {

  public StringPreference(String key, String defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

  @Override
  String toString(String value) {
    return value;
  }

  @Override
  String fromString(String string) {
    return string;
  }
}
