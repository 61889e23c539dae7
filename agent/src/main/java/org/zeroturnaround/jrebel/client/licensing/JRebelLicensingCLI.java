package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Licensing access for the IDE client.
 */
public class JRebelLicensingCLI {

  /**
   * The preferences store in the base directory, the same one that PreferencesWrapper opens.
   */
  public static Preferences getPreferences() {
    return PreferencesWrapper.getInstance().getPrefs();
  }
}
