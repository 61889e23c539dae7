package org.zeroturnaround.javarebel.spring;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Settings of the Spring plug-ins, read once from the agent configuration.
 */
public class SpringPluginConfiguration {

  /**
   * Prefix log lines of a bean factory with its identity.
   */
  public static final boolean LOG_BEAN_FACTORY_PREFIX = get("rebel.spring.log_bean_factory_prefix", false);

  /**
   * Do not monitor or reload property files.
   */
  public static final boolean IGNORE_PROPERTIES = get("rebel.spring.ignore_properties", false);

  /**
   * Run @PostConstruct methods again on reconfigured beans.
   */
  public static final boolean RERUN_POSTCONSTRUCT_METHODS = get("rebel.spring.rerun_postconstruct", true);

  /**
   * Do not monitor bean XMLs that are not plain files (inside jars and the like).
   */
  public static final boolean SKIP_NON_FILE_XMLS = get("rebel.spring.skip_non_file_xmls", false);

  private static boolean get(String key, boolean defaultValue) {
    return ConfigurationFactory.getInstance().getBoolean(key, defaultValue);
  }
}
