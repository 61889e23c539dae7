/*
 * Writes through the factory instance and an adapter over it, then reads through a second instance
 * opened on the same directory, so each value must come back through a separate object.
 */
package org.zeroturnaround.javarebel.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;

public class PreferencesRoundTripTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writtenPreferencesAreReadBackByANewInstance() throws Exception {
    File dir = tmp.newFolder("metadata");
    final Preferences prefs = PreferencesFactory.getInstance(dir);
    PreferenceAdapterFactory adapters = new PreferenceAdapterFactory() {
      public Preferences getPrefs() {
        return prefs;
      }
    };
    // A non-ASCII value, to check the text survives the round trip intact.
    prefs.put("name", "caf\u00e9");
    prefs.put("gone", "x");
    prefs.remove("gone");
    // Two increments from a missing key read back as "2", so the counter starts from 0.
    adapters.getIntegerPref("count", null).increment();
    adapters.getIntegerPref("count", null).increment();

    Preferences other = new PreferencesBridge(dir);
    assertEquals("caf\u00e9", other.get("name"));
    assertEquals("2", other.get("count"));
    assertNull(other.get("gone"));
    assertEquals("def", other.get("missing", "def"));
  }
}
