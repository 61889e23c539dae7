/*
 * Tracks the last-modified times of every file under the registered directories and reports
 * whether any of them changed. It combines a push listener from JRebel's resource integration with
 * a timestamp rescan. DirtyListener sets the dirty or failed flag when events arrive. isDirty
 * rescans only when a flag is set, the integration is disabled, or test mode is on. Because
 * lastScan is static, the rescan happens at most once per CHECK_INTERVAL across every instance.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class FileMonitor implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  private static boolean isTest = false;
  private final Map<File, Long> files = Collections.synchronizedMap(new HashMap<File, Long>());
  private final FileEventListener innerRecursiveListener = new DirtyListener();
  /**
   * The integration receives the wrapper from WeakUtil.weak, while the innerRecursiveListener
   * field keeps the wrapped listener referenced from this monitor.
   */
  private final FileEventListener listenerRecursive = (FileEventListener) WeakUtil.weak(innerRecursiveListener);
  /**
   * This value is shared by every FileMonitor, so a scan by one monitor delays scans by the
   * others.
   */
  private static volatile long lastScan = System.currentTimeMillis(); // in order to make sure that it's not going to scan as the first
  private volatile boolean dirty = false;
  private volatile boolean failed = false;

  static {
    String isTestValue = System.getProperty("rebel.enable_test_hacks");
    if (isTestValue != null && isTestValue.equalsIgnoreCase("true")) {
      isTest = true;
    }
  }

  public void addDirListener(File dir) {
    try {
      // The directory is normalized to its canonical form, falling back to the absolute path when
      // resolution throws IOException.
      dir = dir.getCanonicalFile();
    } catch (IOException e) {
      dir = dir.getAbsoluteFile();
    }
    addRecursiveDir(dir);
    ResourceIntegrationFactory.getInstance().addFileListener(dir, listenerRecursive);
  }

  public void addRecursiveDir(File dir) {
    // Only regular files are recorded; directories are walked recursively. listFiles returns null
    // for a missing or unreadable directory, and that directory is skipped silently.
    if (dir.isFile()) {
      files.put(dir, dir.lastModified());
    } else {
      File[] children = dir.listFiles();
      if (children != null) {
        for (File file : children) {
          addRecursiveDir(file);
        }
      }
    }
  }

  public boolean isDirty() {
    if (dirty || failed || !ResourceIntegrationFactory.getInstance().isEnabled() || isTest) {
      long currentTimeMillis = System.currentTimeMillis();
      synchronized (files) {
        // For example, with a 2000 ms interval and the last scan at time t, a call at t+1500
        // returns false and leaves dirty set, so the change is reported by a later call.
        if (lastScan + CHECK_INTERVAL >= currentTimeMillis) {
          return false;
        }
        boolean result = false;
        for (File f : files.keySet()) {
          long last = f.lastModified();
          long longValue = files.get(f).longValue();
          // The stored time is updated, so each change is reported once. A deleted file reads as 0
          // and counts as changed once. Files created after registration are not in the map, so
          // this loop never sees them.
          if (last != longValue) {
            files.put(f, new Long(last));
            result = true;
          }
        }
        // failed is never cleared, so after a failure every call made past the interval rescans.
        dirty = false;
        lastScan = currentTimeMillis;
        return result;
      }
    }
    // the file listener reported no changes
    return false;
  }

  public void reset() {
    dirty = false;
    lastScan = System.currentTimeMillis();
  }

  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerRecursive);
    files.clear();
  }

  private class DirtyListener implements FileEventListener {
    public boolean isRecursive() {
      return true;
    }

    public void onFileAdd(File file) {
      dirty = true;
    }

    public void onFileChange(File file) {
      dirty = true;
    }

    public void onFileRemove(File file) {
      dirty = true;
    }

    public void onFileDirty(File file) {
      dirty = true;
    }

    public void onFailure() {
      failed = true;
    }
  }
}
