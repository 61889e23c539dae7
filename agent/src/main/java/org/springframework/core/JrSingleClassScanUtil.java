package org.springframework.core;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Caches the class path resources found by a scan between two reloads, so that the many scans of
 * one reload ask each class loader only once per path. The cache is emptied when a reload starts.
 */
public class JrSingleClassScanUtil {

  private static final Map<ClassLoader, Map<String, List<URL>>> resourceURLs = new WeakHashMap<ClassLoader, Map<String, List<URL>>>();

  /**
   * @return the rebel roots of the scanned root directory path, for filtering what the scan finds
   */
  public static org.zeroturnaround.javarebel.support.ScanHelper getScanHelper(ClassLoader cl, String rootDirPath) {
    return rootDirPath == null ? null : new org.zeroturnaround.javarebel.support.ScanHelper(cl, rootDirPath);
  }

  /** Per scanned root directory: whether any file was found under it since the last clearCache. */
  private static final Map<File, Boolean> dirHasFiles = new java.util.HashMap<File, Boolean>();

  /** The root directories being scanned on this thread, innermost last, each with its found flag. */
  private static final ThreadLocal<List<Object[]>> scanning = new ThreadLocal<List<Object[]>>();

  public static synchronized void clearCache() {
    resourceURLs.clear();
    dirHasFiles.clear();
  }

  /**
   * @return the cached resources of the path, or null if the path was not looked up since the last clearCache
   */
  public static synchronized Enumeration getCachedResourceURLs(ClassLoader cl, String path) {
    Map<String, List<URL>> byPath = resourceURLs.get(cl);
    List<URL> urls = byPath == null ? null : byPath.get(path);
    return urls == null ? null : Collections.enumeration(urls);
  }

  /**
   * Stores the resources of the path and returns them again.
   */
  public static synchronized Enumeration cacheResourceURLs(ClassLoader cl, String path, Enumeration urls) {
    List<URL> list = new ArrayList<URL>();
    while (urls.hasMoreElements()) {
      list.add((URL) urls.nextElement());
    }
    Map<String, List<URL>> byPath = resourceURLs.get(cl);
    if (byPath == null) {
      byPath = new java.util.HashMap<String, List<URL>>();
      resourceURLs.put(cl, byPath);
    }
    byPath.put(path, list);
    return Collections.enumeration(list);
  }

  public static void enterScanDirectory(File dir) {
    List<Object[]> dirs = scanning.get();
    if (dirs == null) {
      dirs = new ArrayList<Object[]>();
      scanning.set(dirs);
    }
    dirs.add(new Object[] { dir, Boolean.FALSE });
  }

  /**
   * @return false when the directory entered last was scanned before (since the last clearCache) and held no file
   */
  public static boolean canHave() {
    List<Object[]> dirs = scanning.get();
    if (dirs == null || dirs.isEmpty()) {
      return true;
    }
    synchronized (JrSingleClassScanUtil.class) {
      return !Boolean.FALSE.equals(dirHasFiles.get(dirs.get(dirs.size() - 1)[0]));
    }
  }

  /**
   * Records a directory listing made while scanning the directory entered last.
   */
  public static void addScanned(File[] listing) {
    List<Object[]> dirs = scanning.get();
    if (listing == null || dirs == null || dirs.isEmpty()) {
      return;
    }
    for (int i = 0; i < listing.length; i++) {
      if (listing[i].isFile()) {
        dirs.get(dirs.size() - 1)[1] = Boolean.TRUE;
        return;
      }
    }
  }

  public static void exitScanDirectory() {
    List<Object[]> dirs = scanning.get();
    if (dirs == null || dirs.isEmpty()) {
      return;
    }
    Object[] dir = dirs.remove(dirs.size() - 1);
    if (dirs.isEmpty()) {
      scanning.remove();
    }
    synchronized (JrSingleClassScanUtil.class) {
      if (!Boolean.TRUE.equals(dirHasFiles.get(dir[0]))) {
        dirHasFiles.put((File) dir[0], (Boolean) dir[1]);
      }
    }
  }
}
