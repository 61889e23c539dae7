package org.zeroturnaround.javarebel.watcher;

import java.util.Collections;
import java.util.Set;

/**
 * Watches some files; each call tells whether any of them changed since the previous call.
 */
public interface Watcher {
  boolean hasChanged();

  /**
   * The paths added or changed since the previous call, relative to the watched directory. A
   * watcher that does not track single paths names none.
   */
  default Set<String> getAddedOrChangedPaths() {
    return Collections.emptySet();
  }
}
