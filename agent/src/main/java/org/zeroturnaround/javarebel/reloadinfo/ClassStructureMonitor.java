package org.zeroturnaround.javarebel.reloadinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Collects the classes reloaded since the last baseline and tells whether any of them changed its
 * structure (as the detector decides), or whether the watched resources changed (new classes).
 */
public class ClassStructureMonitor {

  private final ClassStructureChangeDetector detector;

  /** Reloaded classes not yet covered by the baseline, held weakly. */
  private final Map<Class<?>, Boolean> reloaded = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());

  /** Set once a reloaded class was found changed; cleared by the baseline. */
  private volatile boolean changed;

  public ClassStructureMonitor(ClassStructureChangeDetector detector) {
    this.detector = detector;
  }

  public void classReloaded(Class<?> clazz) {
    reloaded.put(clazz, Boolean.TRUE);
  }

  /**
   * @param watcher the watcher of the resources behind the classes, or null
   */
  public boolean isChanged(Watcher watcher) {
    if (watcher != null && watcher.hasChanged()) {
      changed = true;
    }
    List<Class<?>> classes;
    synchronized (reloaded) {
      classes = new ArrayList<Class<?>>(reloaded.keySet());
      reloaded.clear();
    }
    for (Class<?> clazz : classes) {
      // Every class is checked, so the detector records the structure of each.
      if (detector.isStructureChanged(clazz, clazz)) {
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Makes the current state the baseline: later calls of {@link #isChanged(Watcher)} report only
   * what happens after it.
   */
  public void updateLastReloadIdToCurrent() {
    changed = false;
  }
}
