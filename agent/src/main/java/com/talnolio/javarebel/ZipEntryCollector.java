/*
 * Copies the full contents of each non-directory zip entry into the given ResourceMap, keyed by
 * entry name.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipEntryCollector implements ZipEntryHandler {

  private final ResourceMap output;

  ZipEntryCollector(ResourceMap output) throws IOException {
    this.output = output;
  }

  public void handle(ZipInputStream is, ZipEntry entry) throws IOException {
    if (!entry.isDirectory()) {
      byte[] buffer = new byte[8194];
      ByteArrayOutputStream baos = new ByteArrayOutputStream(8194);
      int sz = -1;
      // ZipInputStream returns -1 at the end of the current entry, so only this entry's bytes are
      // collected.
      while ((sz = is.read(buffer, 0, buffer.length)) != -1) {
        baos.write(buffer, 0, sz);
      }
      output.entries.put(entry.getName(), baos.toByteArray());
    }
  }
}
