package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Agent configuration: properties, monitored directories and the filters that decide which
 * classes are managed.
 *
 * @see ConfigurationFactory#getInstance()
 */
public interface Configuration {

  /**
   * @return the value from system properties or the configuration file, or null
   */
  String getProperty(String key);

  /**
   * @return true only if the property is "true", ignoring case
   */
  boolean getBoolean(String key);

  /**
   * @return the property as a boolean, or the default when it is not set
   */
  default boolean getBoolean(String key, boolean defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    return "true".equalsIgnoreCase(value.trim());
  }

  /**
   * @return minimum time in milliseconds between two change checks of the same resource, from
   *   "rebel.check_interval"; 0 checks every time
   */
  default int getCheckInterval() {
    String value = getProperty("rebel.check_interval");
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        // use the default
      }
    }
    return 0;
  }

  /**
   * @return the product name used in log prefixes
   */
  default String getProductName() {
    return System.getProperty("rebel.product.name", "Rebel Agent");
  }

  /**
   * @return false only if "rebel.&lt;pluginId&gt;" is set to false
   */
  default boolean isPluginEnabled(String pluginId) {
    return getBoolean("rebel." + pluginId, true);
  }

  void addMonitoredDir(File dir);

  File[] getMonitoredDirs();

  /**
   * Remove all defined managed filters.
   */
  void clearManagedFilters();

  void addIncludeManagedFilter(ClassIdentityFilter filter);

  void addExcludeManagedFilter(ClassIdentityFilter filter);

  void addIncludeManagedFilter(ClassFilter filter);

  void addExcludeManagedFilter(ClassFilter filter);

  /**
   * Excludes the class of the given name from being managed, in every loader.
   */
  default void addExcludeFilter(final String className) {
    addExcludeManagedFilter(new ClassIdentityFilter() {
      public boolean matches(ClassLoader loader, String name) {
        return className.equals(name);
      }
    });
  }

  /**
   * Excludes are checked before includes; with no match the class is not managed.
   */
  boolean isManagedClass(ClassLoader loader, String className, Resource sourceResource);

  /**
   * @return true if an identity exclude filter matches
   */
  boolean isManagedClassExcluded(ClassLoader loader, String className);

  /**
   * @return the class resource from a registered loader, or null
   */
  Resource getClassResource(ClassLoader loader, String className);

}
