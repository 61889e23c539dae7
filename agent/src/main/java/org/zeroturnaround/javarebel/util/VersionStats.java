package org.zeroturnaround.javarebel.util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Records which version of each framework the application uses, once per framework and version,
 * for the usage statistics.
 */
public class VersionStats {

  private static final Map<String, String> reported = Collections.synchronizedMap(new HashMap<String, String>());

  private final String framework;
  private final FrameworkVersion version;

  public VersionStats(String framework, FrameworkVersion version) {
    this.framework = framework;
    this.version = version;
  }

  /**
   * Records the version; a framework already recorded with the same version is not recorded again.
   */
  public void report() {
    String v = version.getVersion();
    if (v == null) {
      return;
    }
    if (!v.equals(reported.put(framework, v))) {
      LoggerFactory.getLogger("VersionStats").info("Using {} {}", framework, v);
    }
  }

  /**
   * The implementation version of the class's package (from the jar manifest).
   */
  public static void reportPackageImplVersion(String framework, Class<?> klass) {
    new VersionStats(framework, new PackageBasedFrameworkVersion(klass)).report();
  }

  /**
   * The implementation version of the class's package, else its specification version.
   */
  public static void reportAnyManifestVersion(String framework, final Class<?> klass) {
    new VersionStats(framework, new FrameworkVersion() {
      public String getVersion() {
        Package p = klass.getPackage();
        if (p == null) {
          return null;
        }
        return p.getImplementationVersion() != null ? p.getImplementationVersion() : p.getSpecificationVersion();
      }
    }).report();
  }

  /**
   * The Bundle-Version of the manifest of the jar the class comes from.
   */
  public static void reportBundleVersion(String framework, final Class<?> klass) {
    new VersionStats(framework, new FrameworkVersion() {
      public String getVersion() {
        try {
          JarFile jar = new JarFile(new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI()));
          try {
            return jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Bundle-Version");
          } finally {
            jar.close();
          }
        } catch (Exception e) {
          return null;
        }
      }
    }).report();
  }
}
