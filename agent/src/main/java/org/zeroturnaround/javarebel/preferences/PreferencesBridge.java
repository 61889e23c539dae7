/*
 * Stores preferences as bytes in a single FileStore file, converting strings with the store's
 * encoding in both directions. Reads always go to the store; while writing is disabled, every put,
 * remove, clear and transaction is silently skipped.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Preferences kept in a FileStore file inside the given metadata directory.
 */
class PreferencesBridge implements Preferences {

  static final String STORE_FILE_NAME = "preferences.store";

  private final FileStore store;

  /**
   * Starts enabled; volatile so a switch made on one thread is seen by callers on others.
   */
  private volatile boolean writingEnabled = true;

  PreferencesBridge(File metadataDir) {
    this.store = new FileStore(new File(metadataDir, STORE_FILE_NAME));
  }

  public String get(String key) {
    return toString(store.get(key));
  }

  public String get(String key, String def) {
    String value = get(key);
    // Only a null from the store yields def; a stored empty string is returned as is.
    return value == null ? def : value;
  }

  public byte[] getBytes(String key) {
    return store.get(key);
  }

  public byte[] getBytes(String key, byte[] def) {
    byte[] value = store.get(key);
    return value == null ? def : value;
  }

  public void run(PreferencesOperation operation) {
    if (writingEnabled) {
      store.runTransaction(operation);
    }
  }

  public void put(String key, String value) {
    // A null value is passed on as a null byte array.
    putBytes(key, toBytes(value));
  }

  public void putBytes(String key, byte[] value) {
    if (writingEnabled) {
      store.put(key, value);
    }
  }

  public void remove(String key) {
    if (writingEnabled) {
      store.remove(key);
    }
  }

  public void setWritingEnabled(boolean enabled) {
    writingEnabled = enabled;
  }

  public void clear() {
    if (writingEnabled) {
      store.clear();
    }
  }

  private static String toString(byte[] bytes) {
    try {
      return bytes == null ? null : new String(bytes, FileStore.STORE_ENCODING);
    } catch (UnsupportedEncodingException e) {
      // Wraps the checked exception so callers of get and put need not declare it.
      throw new RuntimeException(e);
    }
  }

  private static byte[] toBytes(String value) {
    try {
      return value == null ? null : value.getBytes(FileStore.STORE_ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
