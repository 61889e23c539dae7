/*
 * Long setting kept as decimal text, parsed with Long.valueOf when read.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class LongPreference extends PreferencesAdapter<Long> {

  public LongPreference(String key, Long defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

  @Override
  String toString(Long value) {
    return String.valueOf(value);
  }

  @Override
  Long fromString(String string) {
    return Long.valueOf(string);
  }
}
