/*
 * Records which IDE startup scenario the user picked and, once, the time they visited the startup
 * settings while licensed, using preferences from the shared PreferencesWrapper. Saving a scenario
 * writes it only when it differs from the stored value, then tries to record the visit. The visit
 * time is written only if none exists yet and the last licensing status from Watcher is valid, so
 * it is never overwritten. The visited check looks only at whether that time is stored.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class PreferencesHelper {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesHelper.class);

  /**
   * Value is one attribute from {@link StartupScenario}, see {@link #saveIdeStartupScenario(StartupScenario)}
   */
  private static final String IDE_STARTUP_SCENARIO = "ide.startup-scenario";

  /**
   * Value is time when user visited IDE startup settings while activated
   */
  private static final String IDE_STARTUP_SCENARIO_TIMESTAMP = "ide.startup-scenario.visited-timestamp";

  /**
   * Startup scenario selected in the IDE startup settings
   */
  public enum StartupScenario {
    IDE("ide"),
    CLI("cli"),
    REMOTE("remote");

    /**
     * String actually stored in the preference, e.g. CLI stores "cli"; it is separate from the
     * constant's name().
     */
    final String name;

    StartupScenario(String name) {
      this.name = name;
    }
  }

  public static void saveIdeStartupScenario(@NotNull StartupScenario scenario) {
    StringPreference pref = PreferencesWrapper.getInstance().getStringPref(IDE_STARTUP_SCENARIO, null);
    String currentValue = pref.getValue();
    // With nothing stored, currentValue is null, equals returns false and the value gets written.
    if (!scenario.name.equals(currentValue)) {
      log.trace("Old value of startup scenario is {}, setting it to {}", currentValue, scenario.name);
      pref.setValue(scenario.name);
    }

    // Runs even when the scenario was unchanged, so a visit while licensed is still recorded.
    saveIdeStartupSettingsVisitedWhileActivated();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null);
    // Only the first visit time is kept; later calls leave it alone.
    if (!pref.isPresent()) {
      LicensingStatus licenseStatus = Watcher.getLastLicensingStatus();
      // A null status, meaning no licensing result yet, stores nothing, so a later call can still
      // record the visit.
      if (licenseStatus != null && licenseStatus.isValid()) {
        log.debug("Storing fact that we've visited startup settings while activated");
        pref.setValue(System.currentTimeMillis());
      }
    }
  }

  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    // Only presence counts; the stored time itself is never read.
    boolean result = PreferencesWrapper.getInstance().getLongPref(IDE_STARTUP_SCENARIO_TIMESTAMP, null).isPresent();
    log.trace("Has visited startup settings: {}", result);
    return result;
  }

}
