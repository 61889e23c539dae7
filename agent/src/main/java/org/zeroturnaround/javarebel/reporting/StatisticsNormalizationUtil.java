package org.zeroturnaround.javarebel.reporting;

/**
 * Maps free-form values to the few forms the reports group by.
 */
public class StatisticsNormalizationUtil {

  /**
   * The Java major version: "1.8.0_292" gives "8", "17.0.2" gives "17"; null or unparsable gives null.
   */
  public static String normalizeJavaMajor(String javaVersion) {
    if (javaVersion == null) {
      return null;
    }
    String[] parts = javaVersion.split("[._+-]");
    String major = "1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0];
    for (int i = 0; i < major.length(); i++) {
      if (!Character.isDigit(major.charAt(i))) {
        return null;
      }
    }
    return major.length() == 0 ? null : major;
  }

  /**
   * The IDE name trimmed and in lower case, so "IntelliJ " and "intellij" group together; blank gives null.
   */
  public static String normalizeIdeName(String ide) {
    if (ide == null || ide.trim().length() == 0) {
      return null;
    }
    return ide.trim().toLowerCase(java.util.Locale.ENGLISH);
  }
}
