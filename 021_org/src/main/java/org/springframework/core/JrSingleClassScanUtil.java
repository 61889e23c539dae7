package org.springframework.core;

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

  public static synchronized void clearCache() {
    resourceURLs.clear();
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
}
