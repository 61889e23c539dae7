package org.zeroturnaround.javarebel.util;

/**
 * The implementation version in the manifest of the jar that holds the class's package.
 */
public class PackageBasedFrameworkVersion implements FrameworkVersion {

  private final Class<?> klass;

  public PackageBasedFrameworkVersion(Class<?> klass) {
    this.klass = klass;
  }

  public String getVersion() {
    Package p = klass.getPackage();
    return p == null ? null : p.getImplementationVersion();
  }
}
