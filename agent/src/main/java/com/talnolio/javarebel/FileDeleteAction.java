/*
 * Runs File.delete as a PrivilegedAction and returns its result as a Boolean.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

class FileDeleteAction implements PrivilegedAction {
  private final File file;

  FileDeleteAction(File file) {
    this.file = file;
  }

  @Override
  public Object run() {
    return Boolean.valueOf(file.delete());
  }

}
