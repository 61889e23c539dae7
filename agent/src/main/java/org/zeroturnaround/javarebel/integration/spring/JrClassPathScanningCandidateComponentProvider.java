/*
 * Lets a component provider be handed a Map through setMonitoredClasses.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.util.Map;

public interface JrClassPathScanningCandidateComponentProvider
{
  public void setMonitoredClasses(Map classes);
}
