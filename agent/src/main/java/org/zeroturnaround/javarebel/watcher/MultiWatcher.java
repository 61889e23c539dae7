/*
 * Reports a change when any of its watchers does, and false for an empty collection.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public class MultiWatcher implements Watcher {

  private final Collection<Watcher> watchers;

  private MultiWatcher(Collection<Watcher> watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(Collection<Watcher> watchers) {
    return new MultiWatcher(watchers);
  }

  /** {@inheritDoc} */
  public boolean hasChanged() {
    boolean hasChanged = false;
    for (Watcher w : watchers) {
      // w.hasChanged() is evaluated first, so every watcher is queried even after one reported a
      // change.
      hasChanged = w.hasChanged() || hasChanged;
    }
    return hasChanged;
  }
}
