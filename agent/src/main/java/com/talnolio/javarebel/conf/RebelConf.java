package com.talnolio.javarebel.conf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config helper methods
 *
 */
public class RebelConf implements RebelProperties {
  private static final Logger log = LoggerFactory.getLogger("ConfigProperties");
  private static final PropertyManager propertyManager = new PropertyManager(new PropertyResolver());
  /**
   * Flags are read once at class load; later property or environment changes are not seen.
   */
  private static final boolean featureFlagEnabled = propertyManager.getBoolean("rebel.ide.featureflag");
  private static final boolean rebelMetricsTestProperty = propertyManager.getBoolean(PROPERTY_REBEL_METRICS_TEST);
  /**
   * This is true only for "true" in any letter case; an unset variable gives false.
   */
  private static final boolean rebelMetricsTestSetting = Boolean.valueOf(PropertyManager.getenv(SETTING_REBEL_METRICS_TEST));

  public static boolean isFeatureFlagEnabled() {
    return featureFlagEnabled;
  }

  /**
   * Use this in case when some DEBUG / TEST metrics setting was enabled. If so, we want to redirect all metrics to test project
   */
  public static boolean useTestStorage() {
    // The property wins over the variable, and a message is logged on every call.
    if (rebelMetricsTestProperty) {
      log.info("Using JRebel test metrics property. All metrics will be redirected to a test project.");
      return true;
    }
    // Allow to set flag via an environment variable
    if (rebelMetricsTestSetting) {
      log.info("Using JRebel test metrics settings. All metrics will be redirected to a test project.");
      return true;
    }
    return false;
  }
}
