package org.zeroturnaround.javarebel.integration.util;

/**
 * Facts about the running Java platform.
 */
public class EnvironmentUtil {

  private static final int JAVA_VERSION = parseJavaVersion(System.getProperty("java.specification.version"));

  /**
   * The major Java version, e.g. 8 for "1.8" and 11 for "11". Zero when it cannot be parsed.
   */
  public static int getJavaVersion() {
    return JAVA_VERSION;
  }

  /**
   * Whether the platform is Java 5 or newer.
   */
  public static boolean hasJava5() {
    return JAVA_VERSION >= 5;
  }

  static int parseJavaVersion(String version) {
    if (version == null)
      return 0;
    String s = version.trim();
    if (s.startsWith("1."))
      s = s.substring(2);
    int end = 0;
    while (end < s.length() && Character.isDigit(s.charAt(end)))
      end++;
    if (end == 0)
      return 0;
    try {
      return Integer.parseInt(s.substring(0, end));
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }
}
