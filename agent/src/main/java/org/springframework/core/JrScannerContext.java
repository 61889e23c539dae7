package org.springframework.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Collects the directories that a class path scan visits on the current thread, between enter and
 * exit. Scans may nest: every open scan collects the directories of the scans inside it.
 */
public class JrScannerContext {

  private static final ThreadLocal<List<Collection<File>>> open = new ThreadLocal<List<Collection<File>>>();

  public static void enter() {
    List<Collection<File>> scans = open.get();
    if (scans == null) {
      scans = new ArrayList<Collection<File>>();
      open.set(scans);
    }
    scans.add(new LinkedHashSet<File>());
  }

  /**
   * @return the directories scanned since the matching enter, or null if there was no enter
   */
  public static Collection exit() {
    List<Collection<File>> scans = open.get();
    if (scans == null || scans.isEmpty()) {
      return null;
    }
    Collection<File> dirs = scans.remove(scans.size() - 1);
    if (scans.isEmpty()) {
      open.remove();
    }
    return dirs;
  }

  public static void scannedDir(File dir) {
    List<Collection<File>> scans = open.get();
    if (scans != null && dir != null) {
      for (Collection<File> dirs : scans) {
        dirs.add(dir);
      }
    }
  }
}
