/*
 * Detects files added, changed or removed under one directory tree by comparing snapshots that map
 * each relative path to the file's modification time, Adler32 checksum and relevance flag. A file
 * listener registered with the resource integration only marks the watcher dirty. The costly
 * rescan runs when a caller asks and the check interval has passed. If listener registration or
 * events fail, the failed flag keeps queries rescanning on the interval instead. Each rescan
 * replaces the stored snapshot, so a difference is reported by only one query.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class DirWatcher implements Watcher {

  private static final Logger log = LoggerFactory.getLogger("DirWatcher");

  /**
   * Read once when the class loads, so every instance shares the same minimum gap, in
   * milliseconds, between rescans.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  private final File root;
  private final PathFilter pathFilter;
  private final ResourceByteFilter relevanceFilter;

  /**
   * Keyed by slash-separated path relative to root; rescan replaces the whole map and never edits
   * it in place.
   */
  private Map<String, FileInfo> files;

  private final Listener listenerImpl = new Listener();
  private final FileEventListener listener = WeakUtil.weak(listenerImpl);

  /**
   * Starts at construction time, so no rescan happens within the first interval after the initial
   * scan.
   */
  private volatile long lastScan = System.currentTimeMillis();
  private volatile boolean dirty = false;
  private volatile boolean failed = false;

  public static DirWatcher make(File file, PathFilter pathFilter, ResourceByteFilter relevanceFilter) {
    return new DirWatcher(file, pathFilter, relevanceFilter);
  }

  public static DirWatcher make(File file, PathFilter pathFilter) {
    return make(file, pathFilter, null);
  }

  private DirWatcher(File dir, PathFilter pathFilter, ResourceByteFilter relevanceFilter) {
    if (dir == null) {
      throw new IllegalArgumentException("file should not be null");
    }
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("file should be directory");
    }

    this.root = dir;
    this.pathFilter = pathFilter;
    this.relevanceFilter = relevanceFilter;

    // If the listener cannot be registered, the watcher starts in failed mode, so queries fall
    // back to interval-based rescans without waiting for events.
    if (!ResourceIntegrationFactory.getInstance().addFileListener(root, listener)) {
      failed = true;
    }
    log.info("Created '{}' for '{}'", MiscUtil.identityToString(this), dir);

    // Baseline snapshot; files present now are never reported as added later.
    files = scan();
  }

  public void close() {
    // unregister file change listener
    ResourceIntegrationFactory.getInstance().removeFileListener(listener);
  }

  private Map<String, FileInfo> scan() {
    final Map<String, FileInfo> files = new HashMap<String, FileInfo>();
    scan(root, "", new FileHandler() {

      public void handle(String path, File f) {
        files.put(path, new FileInfo(f, isRelevant(path, f)));
      }
    });
    return files;
  }

  private void scan(File dir, String path, FileHandler fh) {
    StopWatch sw = log.createStopWatch("DirWatcher#scan");
    try {
      // Builds paths relative to root: root/a/b.txt becomes "a/b.txt", and direct children of root
      // get no leading slash.
      String prefix = "".equals(path) ? "" : path + "/";

      // listFiles returns null when dir cannot be listed, which silently skips that subtree.
      File[] children = dir.listFiles();
      if (children == null) return;
      for (File f : children) {
        String filePath = prefix + f.getName();
        // Directories are always descended into; the path filter is applied only to file paths.
        if (f.isDirectory()) {
          scan(f, filePath, fh);
        } else if (acceptPath(filePath)) {
          fh.handle(filePath, f);
        }
      }
    } finally {
      if (sw != null) sw.stop();
    }
  }

  private boolean acceptPath(String path) {
    return pathFilter == null || pathFilter.accept(path);
  }

  private boolean isRelevant(String path, File f) {
    return isRelevant(path, getBytes(f));
  }

  private boolean isRelevant(String path, byte[] bytes) {
    // Without a relevance filter every file is relevant; with one, an unreadable file counts as
    // irrelevant.
    if (relevanceFilter == null) return true;
    if (bytes == null) return false;
    return relevanceFilter.accept(path, bytes);
  }

  /** {@inheritDoc} */
  public boolean hasChanged() {
    // Returns false without touching the disk while no event has arrived and events have not
    // failed; otherwise runs a throttled rescan.
    return (failed || dirty) && checkChanged().hasAnyChanged();
  }

  /** {@inheritDoc} */
  public Set<String> getAddedOrChangedPaths() {
    if (failed || dirty) {
      ScanResult sr = checkChanged();
      if (sr.hasAnyChanged()) {
        // Merges added and changed paths into a new set; removed paths are not included.
        Set<String> changed = new HashSet<String>();
        changed.addAll(sr.added);
        changed.addAll(sr.changed);
        return changed;
      }
    }
    return Collections.emptySet();
  }

  /**
   * Synchronized so concurrent queries cannot interleave rescans that read and replace the files
   * snapshot.
   */
  private synchronized ScanResult checkChanged() {
    ScanResult result = NOTHING_CHANGED;
    // With an interval of 2000 and lastScan 10000, a query at 11500 returns NOTHING_CHANGED
    // without scanning, and one at 12001 rescans.
    if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      result = rescan();
      lastScan = System.currentTimeMillis();
    }
    return result;
  }

  private static final ScanResult NOTHING_CHANGED = new ScanResult();

  private static class ScanResult {

    Set<String> added = new HashSet<String>();
    Set<String> changed = new HashSet<String>();
    Set<String> removed = new HashSet<String>();

    boolean hasAnyChanged() {
      return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
    }
  }

  private ScanResult rescan() {
    ScanResult result = new ScanResult();

    Map<String, FileInfo> newFiles = scan();
    // Matched paths are removed from this copy, so the entries left after the loop are the deleted
    // files.
    Map<String, FileInfo> oldFiles = new HashMap<String, FileInfo>(files);

    for (Map.Entry<String, FileInfo> e : newFiles.entrySet()) {
      String path = e.getKey();
      FileInfo fi = e.getValue();

      FileInfo oldFi = oldFiles.remove(path);
      if (oldFi == null) {
        if (log.isTraceEnabled()) {
          log.trace("'{}' added file '{}' relevant={}",
            new Object[] {MiscUtil.identityToString(this), fi.file, fi.relevant});
        }
        // A new file is reported only if it is relevant now.
        if (fi.relevant) {
          result.added.add(path);
        }
      } else if (fi.lastModified != oldFi.lastModified && fi.hash != oldFi.hash) {
        if (log.isTraceEnabled()) {
          log.trace("'{}' changed file '{}' isRelevant={} wasRelevant={}",
            new Object[] {MiscUtil.identityToString(this), fi.file, fi.relevant, oldFi.relevant});
        }
        // A content change is reported when the file is or was relevant; without a relevance
        // filter every file is relevant, so every content change is reported.
        if (fi.relevant || oldFi.relevant) {
          result.changed.add(path);
        }
      }
    }
    if (!oldFiles.isEmpty()) {
      for (Map.Entry<String, FileInfo> e : oldFiles.entrySet()) {
        String path = e.getKey();
        FileInfo fi = e.getValue();
        if (log.isTraceEnabled()) {
          log.trace("'{}' removed file '{}' relevant={}",
            new Object[] {MiscUtil.identityToString(this), fi.file, fi.relevant});
        }
        // A removed file is reported only if the old snapshot marked it relevant.
        if (fi.relevant) {
          result.removed.add(path);
        }
      }
    }

    files = newFiles;

    return result;
  }

  private static long hash(byte[] bytes) {
    if (bytes == null) {
      // Unreadable files hash to 0, so two unreadable versions compare as equal content.
      return 0;
    }
    StopWatch sw = log.createStopWatch("DirWatcher#hash");
    try {
      Checksum check = new Adler32();
      check.update(bytes, 0, bytes.length);
      return check.getValue();
    } finally {
      if (sw != null) sw.stop();
    }
  }

  private static byte[] getBytes(File f) {
    try {
      // Reads the whole file into memory; only a missing or unopenable file is caught, giving
      // null.
      return IoUtil.getBytesAndClose(new FileInputStream(f));
    } catch (FileNotFoundException e) {
      log.warn("Failed to get bytes for '{}'", f, e);
    }
    return null;
  }
  private static long lastModified(File f) {
    return f.lastModified();
  }

  private static interface FileHandler {
    public void handle(String path, File f);
  }

  private static class FileInfo {

    final File file;
    final long lastModified;
    final long hash;
    final boolean relevant;

    /**
     * Reads the timestamp and full contents at construction; together with the read in isRelevant,
     * each accepted file is read twice per scan.
     */
    FileInfo(File f, boolean relevant) {
      this.file = f;
      this.relevant = relevant;
      this.lastModified = lastModified(file);
      this.hash = hash(getBytes(f));
    }
  }

  /** Tracks file system events. */
  private class Listener implements FileEventListener {

    /** {@inheritDoc} */
    public boolean isRecursive() {
      // Requests events from the whole tree under root, not only its direct children.
      return true;
    }

    /** {@inheritDoc} */
    public void onFileAdd(File file) {
      // The file argument is ignored; any event only flags that a rescan is worth doing.
      dirty = true;
    }

    /** {@inheritDoc} */
    public void onFileChange(File file) {
      dirty = true;
    }

    /** {@inheritDoc} */
    public void onFileRemove(File file) {
      dirty = true;
    }

    /** {@inheritDoc} */
    public void onFileDirty(File file) {
      dirty = true;
    }

    /** {@inheritDoc} */
    public void onFailure() {
      // From now on queries rescan on the interval even if no dirty event arrives.
      failed = true;
      log.info("File events failed on '{}'", MiscUtil.identityToString(DirWatcher.this));
    }
  }
}
