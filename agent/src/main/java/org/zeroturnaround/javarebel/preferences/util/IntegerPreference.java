/*
 * Integer setting kept as decimal text; stored text that is not a valid integer makes fromString
 * throw NumberFormatException.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class IntegerPreference extends PreferencesAdapter<Integer> {

  public IntegerPreference(String key, Integer defaultValue, PreferenceAdapterFactory preferenceAdapterFactory) {
    super(key, defaultValue, preferenceAdapterFactory);
  }

  @Override
  String toString(Integer value) {
    return String.valueOf(value);
  }

  @Override
  Integer fromString(String string) {
    return Integer.valueOf(string);
  }

  /**
   * Starts from getValue, so an absent key counts up from the default, and only a null default
   * starts it at 1.
   */
  public void increment() {
    Integer val = super.getValue();
    if (val == null) {
      super.setValue(Integer.valueOf(1));
    } else {
      super.setValue(Integer.valueOf(val + 1));
    }
  }
}
