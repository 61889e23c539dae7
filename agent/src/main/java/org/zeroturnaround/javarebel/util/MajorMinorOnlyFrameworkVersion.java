/*
 * Trims the wrapped version to major.minor by cutting just before its second dot.
 */
package org.zeroturnaround.javarebel.util;

/**
 * Cuts another version down to its first two numbers: "5.3.39" gives "5.3".
 */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersion {

  private final FrameworkVersion version;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersion version) {
    this.version = version;
  }

  public String getVersion() {
    String v = version.getVersion();
    if (v == null) {
      return null;
    }
    int first = v.indexOf('.');
    // A version with no dot, such as "6", is returned whole; so is "5.3", where the second search
    // finds no dot.
    if (first == -1) {
      return v;
    }
    int second = v.indexOf('.', first + 1);
    return second == -1 ? v : v.substring(0, second);
  }
}
