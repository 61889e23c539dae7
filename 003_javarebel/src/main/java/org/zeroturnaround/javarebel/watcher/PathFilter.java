package org.zeroturnaround.javarebel.watcher;

/**
 * Chooses the files a watcher looks at, by path relative to the watched directory.
 */
public interface PathFilter {
  boolean accept(String path);
}
