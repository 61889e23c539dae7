/*
 * Reports the Tapestry version as major and minor only, under the name "tapestry", found from the
 * tapestry-core artifact coordinates next to the given class.
 */
package org.zeroturnaround.javarebel.integration.tapestry5;

import org.zeroturnaround.javarebel.util.GradleVersionDetector;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class VersionDetector {
  public static void detect(Class<?> klass) {
    new VersionStats("tapestry", new MajorMinorOnlyFrameworkVersion(new GradleVersionDetector(klass, "org.apache.tapestry", "tapestry-core"))).report();
  }
}
