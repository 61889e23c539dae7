package org.zeroturnaround.javarebel.watcher;

/**
 * Something that can tell whether what it watches has changed since it was last asked.
 */
public interface Watcher {

  boolean hasChanged();
}
