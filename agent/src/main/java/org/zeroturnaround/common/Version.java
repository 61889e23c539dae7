package org.zeroturnaround.common;

/**
 * A version string as a jar declares it; EMPTY stands for none.
 */
public class Version {

  public static final Version EMPTY = new Version("");

  private final String version;

  public Version(String version) {
    this.version = version.trim();
  }

  public boolean equals(Object obj) {
    return obj instanceof Version && version.equals(((Version) obj).version);
  }

  public int hashCode() {
    return version.hashCode();
  }

  public String toString() {
    return version;
  }
}
