package org.zeroturnaround.javarebel.watcher;

/**
 * Decides from a file's path and contents whether a change to it matters.
 */
public interface ResourceByteFilter {

  boolean accept(String path, byte[] bytes);
}
