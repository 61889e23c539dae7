package org.zeroturnaround.javarebel.reporting;

/**
 * Versions of the IDE optimizer tools, as the IDE plug-in passes them to the started JVM
 * (rebel.optimizer.eclipse.version, rebel.optimizer.intellij.version); null when not used.
 */
public class OptimizerUtil {

  public static String getEclipseOptimizerVersion() {
    return System.getProperty("rebel.optimizer.eclipse.version");
  }

  public static String getIntellijOptimizerVersion() {
    return System.getProperty("rebel.optimizer.intellij.version");
  }
}
