package com.talnolio.javarebel;

import java.io.File;

/**
 * The source directory found for a servlet context, or none.
 */
class SourceResult {

  final File dir;

  SourceResult(File dir) {
    this.dir = dir;
  }

  public String toString() {
    return dir == null ? "none" : dir.getPath();
  }
}
