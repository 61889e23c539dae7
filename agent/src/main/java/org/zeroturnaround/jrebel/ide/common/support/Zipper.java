/*
 * Packs the given files into an in-memory ZIP at best compression, one entry per file named only
 * by its file name, and returns the archive bytes. Copying stops early when the cancel flag is set
 * or the thread is interrupted.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class Zipper {
  /**
   * Both the read chunk and the input stream buffer are one byte short of 64 KiB.
   */
  private static final int FILE_BUFFER_SIZE = 64 * 1024 - 1;
  private static final int MAX_OUT_BUFFER_SIZE = 16 * 1024 * 1024;

  private final File[] files;
  private final CancelFlagProvider cancelProvider;

  public Zipper(@NotNull CancelFlagProvider cancelFlagProvider,
      @NotNull File[] files) {
    this.files = files;
    this.cancelProvider = cancelFlagProvider;
  }

  @Nullable
  public byte[] pack() throws IOException {
    final byte[] fileBuffer = new byte[FILE_BUFFER_SIZE];
    int totalLength = 0;
    for (File f : files) {
      // Any path that is not a regular file aborts before anything is written.
      if (!f.isFile()) {
        throw new IOException("Can't find file : " + f);
      }
      // Used only to size the output buffer between 64 KiB and 16 MiB. For example, 40 MiB of
      // files start with a 16 MiB buffer that grows as needed.
      totalLength += (int) f.length();
    }
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(
        Math.min(Math.max(FILE_BUFFER_SIZE, totalLength), MAX_OUT_BUFFER_SIZE));
    final ZipOutputStream zipOut = new ZipOutputStream(baos);
    zipOut.setMethod(ZipEntry.DEFLATED);
    zipOut.setLevel(Deflater.BEST_COMPRESSION);

    for (File file : files) {
      // Entries use bare names, so two files with the same name in different folders make
      // putNextEntry throw a duplicate-entry ZipException.
      ZipEntry entry = new ZipEntry(file.getName());
      zipOut.putNextEntry(entry);

      InputStream fis = new BufferedInputStream(new FileInputStream(file), FILE_BUFFER_SIZE);
      try {
        int len;
        // The interrupt and cancel checks come after each read and before the write. After a
        // cancel, every remaining file still gets an entry, but it is empty.
        while ((len = fis.read(fileBuffer)) > 0 && !Thread.currentThread().isInterrupted()) {
          if (cancelProvider.isCancelled()) {
            break;
          }
          zipOut.write(fileBuffer, 0, len);
        }
      } finally {
        IOUtils.closeQuietly(fis);
      }
      zipOut.closeEntry();
    }
    zipOut.close();
    return baos.toByteArray();
  }
}
