package org.zeroturnaround.javarebel.watcher;

/**
 * Selects paths (relative, '/'-separated) that a watcher looks at.
 */
public interface PathFilter {

  boolean accept(String path);
}
