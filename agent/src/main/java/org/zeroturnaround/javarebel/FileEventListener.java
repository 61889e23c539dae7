package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Receives file system events for a watched file or directory.
 */
public interface FileEventListener {

  /**
   * @return true to receive events for subdirectories as well
   */
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);

  /**
   * The file may have changed, but no precise event is available.
   */
  void onFileDirty(File file);

  /**
   * Watching failed; later events may be missing.
   */
  void onFailure();

}
