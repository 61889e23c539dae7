package org.zeroturnaround.javarebel;

/**
 * A plugin found by the agent at startup. {@link #checkDependencies} decides whether the plugin
 * applies; if so {@link #preinit()} registers its bytecode processors and listeners.
 */
public interface Plugin {

  /**
   * Called once when the plugin is enabled, before any application class is loaded.
   */
  void preinit();

  /**
   * @param loader class loader of the plugin
   * @param crs resource source of that loader, for probing classes without loading them
   * @return true if the plugin should be enabled
   */
  boolean checkDependencies(ClassLoader loader, ClassResourceSource crs);

  /**
   * @return unique plugin id, also used in the "rebel.&lt;id&gt;" switch
   */
  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  /**
   * @return supported product versions, or null if not stated
   */
  default String getSupportedVersions() {
    return null;
  }

  /**
   * @return product versions the plugin was tested with, or null if not stated
   */
  default String getTestedVersions() {
    return null;
  }

}
