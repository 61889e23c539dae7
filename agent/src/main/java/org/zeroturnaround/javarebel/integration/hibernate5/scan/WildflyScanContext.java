package org.zeroturnaround.javarebel.integration.hibernate5.scan;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Collects, on the current thread, the directories Hibernate scans for entities while a
 * persistence unit is bootstrapped on WildFly's virtual file system; see TwoPhaseBootstrapImplCBP
 * and VirtualFileSystemArchiveDescriptorCBP.
 */
public class WildflyScanContext {

  private static final ThreadLocal<Set<File>> scanned = new ThreadLocal<Set<File>>();

  public static void create() {
    scanned.set(new LinkedHashSet<File>());
  }

  public static void addScanned(URL url) {
    if (ResourceUtils.isFileURL(url))
      add(ResourceUtils.getFile(url));
  }

  public static void addScanned(RebelSource source) {
    add(source.getDir());
  }

  private static void add(File dir) {
    Set<File> dirs = scanned.get();
    if (dirs != null && dir != null && dir.isDirectory())
      dirs.add(dir);
  }

  /**
   * Ends the collection and returns one watcher over the directories collected since create().
   */
  public static Watcher complete() {
    Set<File> dirs = scanned.get();
    scanned.remove();
    List<Watcher> watchers = new ArrayList<Watcher>();
    if (dirs != null) {
      for (File dir : dirs)
        watchers.add(DirWatcher.make(dir, null));
    }
    return MultiWatcher.make(watchers);
  }
}
