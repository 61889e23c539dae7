package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * A builder that also knows the directories its entities were scanned from.
 */
public interface WatchableBuilder extends Builder {
  /**
   * May return null when there is nothing to watch.
   */
  Watcher getWatcher();
}
