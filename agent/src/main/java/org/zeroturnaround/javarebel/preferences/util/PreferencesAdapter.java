/*
 * Typed view of a single key whose values are stored as strings, converting with toString and
 * fromString in subclasses.
 */
package org.zeroturnaround.javarebel.preferences.util;

public abstract class PreferencesAdapter<T> {

  private final PreferenceAdapterFactory factory;

  private final String key;

  private final T defaultValue;

  PreferencesAdapter(String key, T defaultValue, PreferenceAdapterFactory factory) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.factory = factory;
  }

  /**
   * Reads and converts the previous value before storing the new one, returning null when none was
   * set; a null new value is stored as null.
   */
  public T setValue(T newValue) {
    String oldValueString = factory.getPrefs().get(key);
    T oldValue = null;
    if (oldValueString != null) {
      oldValue = fromString(oldValueString);
    }
    String newValueString = null;
    if (newValue != null) {
      newValueString = toString(newValue);
    }
    factory.getPrefs().put(key, newValueString);

    return oldValue;
  }

  abstract String toString(T value);

  abstract T fromString(String string);

  /**
   * Gives the default while the key is absent; otherwise parses the stored string.
   */
  public T getValue() {
    String currentValueString = factory.getPrefs().get(key);
    if (currentValueString == null) {
      return defaultValue;
    }
    return fromString(currentValueString);
  }

  public boolean isPresent() {
    return factory.getPrefs().get(key) != null;
  }

  public String getKey() {
    return key;
  }

  public void remove() {
    factory.getPrefs().remove(key);
  }
}
