/*
 * Locates jrebel.properties when the class is loaded and answers property lookups, trying a
 * privileged PropertyLookup first and the file second. The file is searched for in a conf
 * directory and then in the base directory. The base directory is the parent of
 * ErrorWrapper.getLocation(), or the current directory when that location is null. A file with no
 * rebel.properties.version, or with version "1", is flagged as legacy and its contents are
 * discarded.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Properties;

public class RebelConfig {

  /**
   * Must stay declared before properties: its false initialiser runs first, so the true value set
   * by loadProperties is not overwritten.
   */
  private static boolean legacyConfig = false;

  /**
   * Declared before properties because loadProperties reads configFile during static
   * initialisation.
   */
  private static final File configFile = findConfigFile();

  private static final Properties properties = loadProperties();

  public static Properties getProperties() {
    return properties;
  }

  public static String getProperty(String propertyName) {
    // The lookup result wins; the file is consulted only when the lookup gives null and a
    // non-legacy file was loaded.
    String value = (String)AccessController.doPrivileged(new PropertyLookup(propertyName));
    if (value == null && properties != null) {
      value = properties.getProperty(propertyName);
    }
    return value;
  }

  public static int getIntProperty(String propertyName, int defaultValue) {
    String value = getProperty(propertyName);

    if (value == null) {
      return defaultValue;
    }

    int retVal;
    try {
      // "42" gives 42, while "4x" or "" falls back to defaultValue.
      retVal = Integer.parseInt(value);
    } catch (NumberFormatException nfe) {

      retVal = defaultValue;
    }

    return retVal;

  }

  public static boolean getBooleanProperty(String propertyName) {

    String value = getProperty(propertyName);

    return isTrue(value);

  }

  private static boolean isTrue(String value) {
    boolean retVal = false;

    // Only "true" in any letter case counts; "yes", "1" and null are all false.
    if ((value != null) && (value.equalsIgnoreCase("true"))) {
      retVal = true;
    }

    return retVal;
  }

  public static File getConfigFile() {
    return configFile;
  }

  public static boolean isLegacyConfig() {
    return legacyConfig;
  }

  private static Properties loadProperties() {
    if (configFile == null) {
      return null;
    }
    Properties out = new Properties();
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(configFile));
      out.load(is);
    } catch (IOException e) {

      // Thrown during static initialisation, this surfaces as ExceptionInInitializerError the
      // first time the class is used.
      throw new RuntimeException(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {

        }
      }
    }

    String version = out.getProperty("rebel.properties.version");

    // Marks the file as legacy and returns null, so getProperties returns null and getProperty
    // relies only on the lookup.
    if ((version == null) || ("1".equals(version))) {
      legacyConfig = true;

      return null;
    }

    return out;
  }

  private static File findConfigFile() {
    File startupFile = ErrorWrapper.getLocation();
    File baseDir;
    if (startupFile == null) {
      baseDir = new File(".");
    } else {
      baseDir = startupFile.getParentFile();
    }
    File confDir = new File(baseDir, "conf");
    File result = new File(confDir, "jrebel.properties");
    // conf/jrebel.properties takes precedence over a jrebel.properties file in the base directory
    // itself.
    if (result.isFile()) {
      return result;
    }

    result = new File(baseDir, "jrebel.properties");
    if (result.isFile()) {
      return result;
    }

    return null;
  }
}
