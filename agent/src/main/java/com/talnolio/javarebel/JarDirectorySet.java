package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A set of JAR files in a directory, defaults to include all JAR files in the directory.
 */
public class JarDirectorySet extends FileSet {
  private final File directory;
  
  /**
   * Constructs a FileSet with includes and excludes.
   * 
   * @param directoryName The absolute path of the directory where we need to find files, cannot be null
   * @param includes - include patterns. If both includes and excludes are null or empty, all JAR files are included.
   * @param excludes - exclude patterns, can be null
   */
  public JarDirectorySet(String directoryName, String[] includes, String[] excludes) {
    // Defaults must be resolved inside the super call, so FileSet is built before the directory is
    // validated.
    super(defaultIncludes(includes, excludes), excludes);
    if (directoryName == null) {
      throw new IllegalArgumentException("Name must be provided");
    }
    // The directory is checked in this order: it exists, it is not a file, and its path is
    // absolute. Each check has its own message.
    final File dir = new File(directoryName);
    if (!dir.exists()) {
      throw new IllegalArgumentException("Directory '" + directoryName + "' does not exist");
    } else if (dir.isFile()) {
      throw new IllegalArgumentException("Directory '" + directoryName + "' is a file");
    } else if (!dir.isAbsolute()) {
      throw new IllegalArgumentException("Path of directory '" + directoryName + "' is not absolute");
    }
    try {
      // Stored in canonical form, so names that reach the same directory through ".." or links
      // compare and hash equal.
      this.directory = dir.getCanonicalFile();
    } catch (IOException e) {
      throw new IllegalStateException("Could not get canonical path of directory '" + directoryName + "'");
    }
  }
  
  public File[] listJarFiles() {
    return FileSetScanner.listFiles(directory, patterns);
  }
  
  @Override
  public String toString() {
    return new StringBuffer("JARSet [").append(directory).append("]").append(super.toString()).toString();
  }

  @Override
  public int hashCode() {
    int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((directory == null) ? 0 : directory.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!super.equals(obj)) return false;
    if (getClass() != obj.getClass()) return false;
    JarDirectorySet other = (JarDirectorySet)obj;
    if (directory == null) {
      if (other.directory != null) return false;
    }
    else if (!directory.equals(other.directory)) return false;
    return true;
  }
  
  private static String[] defaultIncludes(String[] includes, String[] excludes) {
    if (
       (includes == null || includes.length == 0) && 
       (excludes == null || excludes.length == 0)) {
      includes = new String[] { "**/*.jar" }; //apply to ALL jar files available
    }
    return includes;
  }
  
}
