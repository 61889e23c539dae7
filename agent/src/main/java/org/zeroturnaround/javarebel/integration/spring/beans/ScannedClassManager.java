/*
 * Groups the file monitors that watch scanned files: one built-in monitor plus any added through
 * addScannedFilesMonitor. isDirty, reset and destroy fan out to the built-in monitor first, then
 * to each added one in insertion order. The group reports a change if any member does.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ScannedClassManager {

  private final FileMonitorAdapter scannedFilesMonitor = new FileMonitorAdapter();

  private final List<FileMonitorAdapter> additionalMonitors = new ArrayList<FileMonitorAdapter>();
  
  /**
   * Get monitored resources adapter
   * 
   * @return {@link FileMonitorAdapter}
   */
  public FileMonitorAdapter getScannedFilesMonitor() {
    return scannedFilesMonitor;
  }
  
  /** 
   * Call to destroy scan manager
   */
  public void destroy() {
    scannedFilesMonitor.destroy();
    for (int i = 0; i < additionalMonitors.size(); i++) {
      FileMonitorAdapter additional = additionalMonitors.get(i);
      additional.destroy();
    }
  }

  public boolean isDirty() {
    // Returns at the first dirty monitor without asking the rest.
    if (scannedFilesMonitor.isDirty()) {
      return true;
    }
    for (int i = 0; i < additionalMonitors.size(); i++) {
      FileMonitorAdapter additional = additionalMonitors.get(i);
      if (additional.isDirty()) {
        return true;
      }
    }
    return false;
  }
  
  public void reset() {
    scannedFilesMonitor.reset();
    for (int i = 0; i < additionalMonitors.size(); i++) {
      FileMonitorAdapter additional = additionalMonitors.get(i);
      additional.reset();
    }
  }

  /**
   * There is no duplicate check, so adding the same adapter twice makes reset and destroy run on
   * it twice.
   */
  public void addScannedFilesMonitor(FileMonitorAdapter adapter) {
    additionalMonitors.add(adapter);
  }
  
  @Override
  public String toString() {
    return MiscUtil.identityToString(this) + "; " +
        "scannedFilesMonitor: " + scannedFilesMonitor.toString() + "; " +
        "additionalMonitors: " + additionalMonitors.toString();
  }
}
