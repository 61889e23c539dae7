package com.talnolio.javarebel.conf;

import java.io.File;

/**
 * Helper class for calculating the service directory paths.
 * <p>
 * The base directory is taken from the <code>rebel.base</code> system property, the <code>REBEL_BASE</code>
 * environment variable or <code>~/.jrebel</code>. The metadata directory is taken from the
 * <code>rebel.metadata.path</code> system property.
 *
 *
 */
public class RebelFileLayout {
  /**
   * Resolved and created at class load, so the directory exists before any caller asks; later
   * property changes are ignored.
   */
  private static File baseDir = findBaseDir();
  /**
   * Null when rebel.metadata.path is unset; there is no fallback.
   */
  private static File metadataDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH));

  /////////////////////////////////////////////////////////////////////////
  // Public methods:

  /**
   * Returns the base installation directory of service.
   */
  public static File getBaseDir() {
    return baseDir;
  }

  public static File getMetadaDir() {
    return metadataDir;
  }

  private static File findBaseDir() {
    File baseDir = getBaseDirLocation();
    if(!baseDir.exists()) {
      baseDir.mkdirs();
    }
    return baseDir;
  }

  public static void validateBaseDir() {
    // Ends the JVM with status 1 when the directory cannot be written.
    if(!baseDir.canWrite()) {
      String message = "JREBEL: ERROR Couldn't write to %s. Please make sure that this location exists and is writable, or specify another location by setting the REBEL_BASE system environment variable.";
      exit(String.format(message, baseDir.getAbsolutePath()));
    }
  }

  private static File getBaseDirLocation() {
    // Order: system property, then REBEL_BASE, then .jrebel under the user's home.
    File baseDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_BASE));

    if (baseDir == null) {
      baseDir = toFile(PropertyManager.getenv(RebelProperties.ENV_VARIABLE_REBEL_BASE));
    }

    if (baseDir == null) {
      baseDir = new File(System.getProperty("user.home"), ".jrebel");
    }

    return baseDir;
  }

  private static File toFile(String path) {
    return path == null ? null : new File(path);
  }

  private static void exit(String message) {
    System.err.println(message);
    System.exit(1);
  }
}
