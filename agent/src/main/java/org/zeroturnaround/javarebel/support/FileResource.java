/*
 * Wraps a File as a Resource whose bytes, timestamp and URL are read from disk again on every
 * call; a read or URL failure returns null instead of throwing.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * A resource read from a file on each access. A missing file has no bytes and time 0.
 */
public class FileResource implements Resource {

  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public byte[] getBytes() {
    // A directory, like a missing path, also returns null, before any stream is opened.
    if (!file.isFile())
      return null;
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      return IoUtil.getBytes(in);
    }
    catch (IOException e) {
      return null;
    }
    finally {
      // Runs on success and on failure alike; in is still null here if opening the stream threw.
      IoUtil.closeStream(in);
    }
  }

  public long lastModified() {
    return file.lastModified();
  }

  public URL toURL() {
    try {
      return ResourceUtil.makeURL(file);
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  public String toString() {
    return file.getPath();
  }
}
