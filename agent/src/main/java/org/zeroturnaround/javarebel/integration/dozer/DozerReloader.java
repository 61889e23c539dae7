/*
 * Collects the file-based mapping resources read while one Dozer configuration runs, and later
 * reports whether any of them changed. A caller marks an instance as the thread's current reloader
 * with enterConfigure. Patched Dozer code then calls the static addResource for each mapping URL
 * it validates, and exitConfigure clears the slot. needsReload polls the collected resources.
 */
package org.zeroturnaround.javarebel.integration.dozer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class DozerReloader {
  private static final Logger log = LoggerFactory.getLogger("Dozer");

  /**
   * Per-thread slot, so that addResource, called from static patched code with no reference to a
   * reloader, finds the instance configuring on the same thread.
   */
  private static final ThreadLocal<DozerReloader> current = new ThreadLocal<DozerReloader>();

  private final List<MonitoredResource> monitoredFiles = new ArrayList<MonitoredResource>();


  /**
   * Adds a new URL to monitor for changes. An active {@link DozerReloader} must be set for the 
   * current thread for the URL to be added
   *  
   * @param url monitored resource
   */
  public static void addResource(URL url) {
    DozerReloader dr = getCurrent();
    // URLs seen outside an enterConfigure/exitConfigure window, or that are not file URLs, are
    // dropped and can never trigger a reload.
    if (dr == null || !ResourceUtils.isFileURL(url)) return;
    dr.monitoredFiles.add(new MonitoredResource(new FileResource(ResourceUtils.getFile(url))));
    log.trace("Added resource for monitoring: {}", url);
  }

  public void enterConfigure() {
    current.set(this);
  }

  public void exitConfigure() {
    current.set(null);
  }

  private static DozerReloader getCurrent() {
    return current.get();
  }

  public void reset() {
    // Called before a fresh configure pass so that resources from the previous load are not
    // watched twice.
    monitoredFiles.clear();
  }

  public boolean needsReload() {
    StopWatch sw = log.createStopWatch("Dozer#checkReload");
    try {
      boolean result = false;
      // The loop does not stop at the first change, so every modified resource gets logged.
      for (MonitoredResource mr : monitoredFiles) {
        if (mr.modified()) {
          log.info("Reloading Dozer mappings because of changed resource {}", mr);
          result = true;
        }
      }
      return result;
    } finally {
      sw.stop();
    }
  }
}
