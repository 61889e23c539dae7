/*
 * Walks a directory tree depth first, building each file's path relative to the start directory
 * with '/' separators, and keeps the files whose paths the patterns match. Directories are
 * descended into but never tested or returned.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files under a directory whose relative paths match a FileSet's patterns.
 */
class FileSetScanner {

  static File[] listFiles(File directory, FileSet.Patterns patterns) {
    List result = new ArrayList();
    scan(directory, "", patterns, result);
    return (File[]) result.toArray(new File[result.size()]);
  }

  private static void scan(File dir, String prefix, FileSet.Patterns patterns, List result) {
    File[] children = dir.listFiles();
    // listFiles gives null when dir cannot be listed, and that subtree is then skipped.
    if (children == null) return;
    for (int i = 0; i < children.length; i++) {
      String path = prefix + children[i].getName();
      if (children[i].isDirectory()) {
        scan(children[i], path + "/", patterns, result);
      } else if (patterns.matches(path)) {
        result.add(children[i]);
      }
    }
  }
}
