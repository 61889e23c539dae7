package org.zeroturnaround.javarebel.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The version of an artifact that a class comes from: the pom.properties a Maven or Gradle build put
 * in its jar, else the version part of the jar's name (artifact-version.jar).
 */
public class GradleVersionDetector implements FrameworkVersion {

  private final Class<?> klass;
  private final String group;
  private final String artifact;

  public GradleVersionDetector(Class<?> klass, String group, String artifact) {
    this.klass = klass;
    this.group = group;
    this.artifact = artifact;
  }

  public String getVersion() {
    ClassLoader cl = klass.getClassLoader();
    if (cl != null) {
      InputStream in = null;
      try {
        in = cl.getResourceAsStream("META-INF/maven/" + group + "/" + artifact + "/pom.properties");
        if (in != null) {
          Properties p = new Properties();
          p.load(in);
          if (p.getProperty("version") != null)
            return p.getProperty("version");
        }
      } catch (Exception e) {
        // fall back to the jar name
      } finally {
        try {
          if (in != null) in.close();
        } catch (Exception e) {
          // nothing to do
        }
      }
    }
    try {
      URL location = klass.getProtectionDomain().getCodeSource().getLocation();
      String path = location.getPath();
      String name = path.substring(path.lastIndexOf('/') + 1);
      if (name.startsWith(artifact + "-") && name.endsWith(".jar"))
        return name.substring(artifact.length() + 1, name.length() - 4);
    } catch (Exception e) {
      // no code source
    }
    return null;
  }
}
