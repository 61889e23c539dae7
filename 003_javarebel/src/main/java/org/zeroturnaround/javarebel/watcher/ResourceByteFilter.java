package org.zeroturnaround.javarebel.watcher;

/**
 * Tells, from a file's path and content, whether a change of the file is relevant.
 */
public interface ResourceByteFilter {
  boolean accept(String path, byte[] bytes);
}
