package org.zeroturnaround.javarebel.watcher;

/**
 * Tells whether something it watches changed since the last call.
 */
public interface Watcher {
  boolean hasChanged();
}
