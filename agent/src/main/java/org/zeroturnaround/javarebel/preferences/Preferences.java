/*
 * Declares a key-based settings store with string and byte-array values, defaults for absent keys,
 * batched operations, removal, clearing and a switch for writing.
 */
package org.zeroturnaround.javarebel.preferences;

public interface Preferences {

  public String get(String key);

  public String get(String key, String def);

  public byte[] getBytes(String key);

  public byte[] getBytes(String key, byte[] def);

  public void run(PreferencesOperation operation);

  public void put(String key, String value);

  public void putBytes(String key, byte[] value);

  public void remove(String key);

  public void setWritingEnabled(boolean enabled);

  public void clear();
}
