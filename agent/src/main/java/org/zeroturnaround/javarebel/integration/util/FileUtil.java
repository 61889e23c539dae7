package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helpers for the code that processors inject.
 */
public class FileUtil {

  /**
   * The whole content of the file. A read failure is rethrown unchecked.
   */
  public static byte[] getBytes(File file) {
    try {
      return IoUtil.getBytesAndClose(new FileInputStream(file));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
