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
   * Lower case IDE names with IntelliJ, Eclipse, NetBeans and VS Code variants joined; blank gives null.
   */
  public static String normalizeIdeName(String ide) {
    if (ide == null || ide.trim().length() == 0) {
      return null;
    }
    String name = ide.trim().toLowerCase();
    if (name.indexOf("intellij") >= 0 || name.equals("idea")) return "intellij";
    if (name.indexOf("eclipse") >= 0) return "eclipse";
    if (name.indexOf("netbeans") >= 0) return "netbeans";
    if (name.indexOf("vscode") >= 0 || name.indexOf("visual studio code") >= 0) return "vscode";
    return name;
  }
}
