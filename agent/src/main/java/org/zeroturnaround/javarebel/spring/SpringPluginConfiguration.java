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

  /**
   * Reload beans of other scopes than singleton (prototype, request, session) when their class changes.
   */
  public static final boolean NONSINGELTON_RELOAD = get("rebel.spring.nonsingleton_reload", true);

  /**
   * Create a singleton again when its constructor arguments changed.
   */
  public static final boolean RELOAD_CONSTRUCTORS = get("rebel.spring.reload_constructors", true);

  /**
   * Create the product of a FactoryBean again when the factory bean changed.
   */
  public static final boolean RELOAD_FACTORYBEANS = get("rebel.spring.reload_factorybeans", true);

  /**
   * Process @Configuration classes again when they change.
   */
  public static final boolean RELOAD_JAVACONFIG = get("rebel.spring.reload_javaconfig", true);

  private static boolean get(String key, boolean defaultValue) {
    return ConfigurationFactory.getInstance().getBoolean(key, defaultValue);
  }
}
