package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
class FileHelper {

  /**
   * The canonical form of the file, or its absolute form when that cannot be computed.
   */
  static File canonicalFile(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      return file.getAbsoluteFile();
    }
  }
}
