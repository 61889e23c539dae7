package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Preferences factory for a metadata directory.
 * For every separate metadata directory, one instance of PreferencesBridge is used.
 */
public class PreferencesFactory {

  /*
   * maps for every metadata directory one instance of Preferences
   */
  private static final Map<File, Preferences> preferencesMap = new HashMap<File, Preferences>();

  /*
   * Gets instance of Preferences on given metadata directory
   */
  public static Preferences getInstance(File preferredMetadataDir) {

    // Lookup and insert share one lock, so concurrent callers for one directory get the same
    // instance. Keys compare by File.equals, so different spellings of one path get separate
    // instances.
    synchronized (preferencesMap) {

      Preferences preferences = preferencesMap.get(preferredMetadataDir);

      if (preferences == null) {
        // create new Preferences instance
        preferences = new PreferencesBridge(preferredMetadataDir);
        // store into cache
        preferencesMap.put(preferredMetadataDir, preferences);
      }
      return preferences;
    }
  }
}
