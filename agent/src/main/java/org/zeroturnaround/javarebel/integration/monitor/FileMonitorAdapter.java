package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.DirWatcher;

/**
 * Watches directories (with their subdirectories) and turns dirty on any change in them, until
 * reset. It is registered weakly, so an adapter nobody holds stops listening.
 */
public class FileMonitorAdapter implements FileEventListener {

  private final Set<File> dirs = Collections.synchronizedSet(new LinkedHashSet<File>());
  private final FileEventListener weak = WeakUtil.weak(this);
  /** The dirs whose file events the resource integration does not deliver, polled instead. */
  private final List<DirWatcher> polled = Collections.synchronizedList(new ArrayList<DirWatcher>());
  private volatile boolean dirty;

  /**
   * Only "file:" URLs of existing directories are watched.
   */
  public void addRecursiveDir(URL url) {
    if (ResourceUtils.isFileURL(url))
      addRecursiveDir(ResourceUtils.getFile(url));
  }

  public void addRecursiveDir(RebelSource source) {
    addRecursiveDir(source.getDir());
  }

  /**
   * Starts watching the directory and everything below it; anything but an existing directory is
   * skipped.
   */
  public void addRecursiveDir(File dir) {
    if (dir != null && dir.isDirectory() && dirs.add(dir) && !ResourceIntegrationFactory.getInstance().addFileListener(dir, weak))
      polled.add(DirWatcher.make(dir, null));
  }

  public boolean isDirty() {
    for (Object w : polled.toArray())
      dirty |= ((DirWatcher) w).hasChanged();
    return dirty;
  }

  public void reset() {
    dirty = false;
  }

  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(weak);
    dirs.clear();
    polled.clear();
  }

  public boolean isRecursive() {
    return true;
  }

  public void onFileAdd(File file) {
    dirty = true;
  }

  public void onFileChange(File file) {
    dirty = true;
  }

  public void onFileRemove(File file) {
    dirty = true;
  }

  public void onFileDirty(File file) {
    dirty = true;
  }

  /**
   * A failed watch may have missed changes, so it counts as one.
   */
  public void onFailure() {
    dirty = true;
  }

  public String toString() {
    return "FileMonitorAdapter" + dirs;
  }
}
