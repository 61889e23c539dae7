package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers: reading whole streams, copying and quiet closing.
 */
public class IoUtil {

  private static final int BUFFER_SIZE = 8192;

  /**
   * Reads the stream to its end. The stream is left open.
   */
  public static byte[] getBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
  }

  /**
   * Reads the stream to its end and closes it. A read failure is rethrown unchecked.
   */
  public static byte[] getBytesAndClose(InputStream in) {
    try {
      return getBytes(in);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      closeStream(in);
    }
  }

  /**
   * Copies all bytes from <code>in</code> to <code>out</code>, leaving both open.
   *
   * @return the number of bytes copied
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[BUFFER_SIZE];
    long total = 0;
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
      total += n;
    }
    return total;
  }

  /**
   * Copies the content of file <code>from</code> into file <code>to</code>, creating or
   * overwriting it. A failure is rethrown unchecked.
   */
  public static void copy(File from, File to) {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(from);
      out = new FileOutputStream(to);
      copy(in, out);
      out.close();
      out = null;
    }
    catch (IOException e) {
      throw new RuntimeException("Could not copy " + from + " to " + to, e);
    }
    finally {
      closeStream(in);
      closeStream(out);
    }
  }

  /**
   * Writes all bytes to the stream, leaving it open.
   */
  public static void write(byte[] bytes, OutputStream out) throws IOException {
    out.write(bytes);
    out.flush();
  }

  /**
   * Closes the stream, ignoring <code>null</code> and any failure.
   */
  public static void closeStream(Closeable c) {
    if (c == null)
      return;
    try {
      c.close();
    }
    catch (IOException e) {
      // nothing useful to do
    }
  }
}
