package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

/**
 * A location from rebel.xml that replaces the contents of a deployed archive or directory.
 */
public interface RebelSource {

  /**
   * @return the directory (or archive) the content comes from
   */
  File getDir();

  /**
   * @return true if {@link #getDir()} is a directory
   */
  boolean isDir();

  /**
   * @return all relative paths available from this source, as Strings
   */
  Set getAllPaths();

  /**
   * @return true if the relative path is served by this source
   */
  boolean acceptPath(String path);

}
