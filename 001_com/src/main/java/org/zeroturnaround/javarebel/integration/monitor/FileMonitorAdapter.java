package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;

/**
 * Watches directories and remembers whether anything in them changed since the last reset.
 */
public class FileMonitorAdapter implements FileEventListener {

  private volatile boolean dirty;

  /**
   * Starts watching the directory and everything below it.
   */
  public void addRecursiveDir(File dir) {
    ResourceIntegrationFactory.getInstance().addFileListener(dir, this);
  }

  public boolean isDirty() {
    return dirty;
  }

  public void reset() {
    dirty = false;
  }

  /**
   * Stops watching all directories.
   */
  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(this);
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

  public void onFailure() {
    dirty = true;
  }

  public String toString() {
    return "FileMonitorAdapter[dirty=" + dirty + "]";
  }
}
