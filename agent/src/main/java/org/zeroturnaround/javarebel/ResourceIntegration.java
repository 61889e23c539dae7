package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Registers listeners for file system change notifications.
 */
public interface ResourceIntegration {

  /**
   * Registers the listener for changes under the given file or directory.
   *
   * @return <code>false</code> if change notifications are unavailable and the caller must scan
   *         for changes itself
   */
  boolean addFileListener(File file, FileEventListener listener);

  /**
   * Unregisters the listener from every file it was registered for.
   */
  void removeFileListener(FileEventListener listener);

  /**
   * Tells whether change notifications are delivered to the registered listeners.
   */
  boolean isEnabled();
}
