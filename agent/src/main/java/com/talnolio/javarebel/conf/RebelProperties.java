package com.talnolio.javarebel.conf;

/**
 * Helper class that contains new property names (i.e. only used names of new format)
 */
public interface RebelProperties {
  /**
   * Read by RebelFileLayout; this system property takes precedence over the REBEL_BASE variable.
   */
  String PROPERTY_REBEL_BASE = "rebel.base";
  String ENV_VARIABLE_REBEL_BASE = "REBEL_BASE";
  String PROPERTY_REBEL_METADATA_PATH = "rebel.metadata.path";
  String REBEL_PROPERTIES_FILENAME = "jrebel.properties";
  /**
   * Names a system property holding an explicit path to the properties file.
   */
  String PROPERTY_REBEL_PROPERTIES = "rebel.properties";

  /**
   * set command line environment variable setting key
   */
  String SETTING_REBEL_METRICS_TEST = "REBEL_METRICS_USE_TEST_STORAGE";
  /**
   * System property equivalent for {@link RebelProperties#SETTING_REBEL_METRICS_TEST}
   */
  String PROPERTY_REBEL_METRICS_TEST = "rebel.metrics.use_test_storage";
}
