/*
 * Reads single main-attribute values from a JAR manifest, covering standard title and version
 * entries and a custom JRebel-Implementation entry. Every public getter goes through one private
 * helper that opens the jar, reads the value and closes the jar. The specification version can
 * also be parsed into a Version.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;

public class JarUtil {

  private static final Name JREBEL_IMPLEMENTATION = new Name("JRebel-Implementation");

  public static String getJarSpecificationTitle(File file) {
    return getJarManifestEntry(file, Name.SPECIFICATION_TITLE);
  }

  public static String getJarImplementationTitle(File file) {
    return getJarManifestEntry(file, Name.IMPLEMENTATION_TITLE);
  }

  public static String getJRebelImplementation(File file) {
    return getJarManifestEntry(file, JREBEL_IMPLEMENTATION);

  }

  @NotNull
  public static Version getJarSpecificationVersion(File file) {
    String specVer = getJarSpecificationVersionString(file);
    // A missing or blank value returns Version.EMPTY rather than being parsed.
    if (specVer == null || "".equals(specVer.trim())) {
      return Version.EMPTY;
    }

    return new Version(specVer);
  }

  public static String getJarSpecificationVersionString(File file) {
    return getJarManifestEntry(file, Name.SPECIFICATION_VERSION);
  }

  public static String getJarImplementationVersionString(File file) {
    return getJarManifestEntry(file, Name.IMPLEMENTATION_VERSION);
  }

  /**
   * Returns null when the attribute is absent or on any failure, such as an unreadable file, a
   * non-JAR file or a JAR without a manifest, where getManifest returns null.
   */
  private static String getJarManifestEntry(File file, Name field) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      Attributes manifest = jar.getManifest().getMainAttributes();

      return manifest.getValue(field);
    }
    catch (Exception e) {
      return null;
    }
    finally {
      // Closes the jar whether or not the read succeeded, and ignores close errors so the value
      // already read is still returned.
      if (jar != null) {
        try {
          jar.close();
        }
        catch (IOException e) {
          // ignored
        }
      }
    }
  }
}
