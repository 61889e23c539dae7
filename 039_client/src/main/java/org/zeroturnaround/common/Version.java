package org.zeroturnaround.common;

/**
 * A version string as read from a jar manifest; EMPTY stands for a missing one.
 */
public class Version {

  public static final Version EMPTY = new Version("");

  private final String version;

  public Version(String version) {
    this.version = version.trim();
  }

  public String toString() {
    return version;
  }
}
