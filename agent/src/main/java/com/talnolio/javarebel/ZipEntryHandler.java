package com.talnolio.javarebel;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Called for each entry while a zip stream is read.
 */
interface ZipEntryHandler {

  void handle(ZipInputStream is, ZipEntry entry) throws IOException;
}
