package org.zeroturnaround.javarebel.watcher;

/**
 * Watches some files; each call tells whether any of them changed since the previous call.
 */
public interface Watcher {
  boolean hasChanged();
}
