package com.talnolio.javarebel;

/**
 * Names the agent prints and the switches read from the "rebel.*" system properties. Reads only
 * system properties, so it works before the settings files are read.
 */
public class LogNames {

  private static volatile boolean initialized;

  public static String getProductName() {
    return System.getProperty("rebel.product.name", "Rebel Agent");
  }

  public static String getLogName() {
    return getProductName();
  }

  public static String getLogPrefix() {
    return getProductName();
  }

  /**
   * Base name of the default log file, without the ".log" extension.
   */
  public static String getLogFileBaseName() {
    return getProductName().toLowerCase().replace(' ', '-');
  }

  /**
   * Called on each reload; reads the switches once.
   */
  public static void initialize() {
    if (initialized) return;
    initialized = true;
  }

  public static boolean isQuiet() {
    return Boolean.getBoolean("rebel.quiet");
  }

  public static boolean isDebug() {
    return Boolean.getBoolean("rebel.debug");
  }

  /**
   * Reloading is on unless "rebel.disable_reload" is true.
   */
  public static boolean isReloadEnabled() {
    return !Boolean.getBoolean("rebel.disable_reload");
  }

  public static boolean isAdviceEnabled() {
    return !"false".equals(System.getProperty("rebel.advice"));
  }

  public static boolean isBootFallbackEnabled() {
    return Boolean.getBoolean("rebel.boot_fallback");
  }

  public static boolean isExtendedMode() {
    return Boolean.getBoolean("rebel.extended");
  }

  public static boolean isFastBootWarning() {
    return Boolean.getBoolean("rebel.fastboot_warning");
  }
}
