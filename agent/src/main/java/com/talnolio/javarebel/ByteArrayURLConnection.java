/*
 * Serves held class bytes as the content of a URL. connect does nothing, and each getInputStream
 * call returns a fresh stream over the same array, whose length is the content length.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ByteArrayURLConnection extends URLConnection {

  private final ClassBytes2 data;

  protected ByteArrayURLConnection(ClassBytes2 data, URL url) {
    super(url);
    this.data = data;
  }

  public void connect() throws IOException {
    // nop
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(data.bytes);
  }

  public int getContentLength() {
    return data.bytes.length;
  }
}
