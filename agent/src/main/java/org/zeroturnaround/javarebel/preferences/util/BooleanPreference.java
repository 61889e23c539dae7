/*
 * Boolean setting kept as text; reading gives true only for "true" in any letter case and false
 * for any other stored text.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class BooleanPreference extends PreferencesAdapter<Boolean> {

  public BooleanPreference(String key, Boolean defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

  @Override
  String toString(Boolean value) {
    return Boolean.toString(value);
  }

  @Override
  Boolean fromString(String string) {
    return Boolean.valueOf(string);
  }
}
