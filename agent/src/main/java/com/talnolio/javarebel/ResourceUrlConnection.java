/*
 * Serves a resource entry's bytes through the URLConnection API, so code holding a URL can read
 * the entry. connect does nothing, since the bytes come from the entry on each request.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * {@link URLConnection} serving the bytes of a resource entry.
 */
class ResourceUrlConnection extends URLConnection {

  private final ResourceEntry resource;

  protected ResourceUrlConnection(ResourceEntry resource, URL nameUrl) {
    super(nameUrl);
    this.resource = resource;
  }

  public void connect() throws IOException {
    // ignore
  }

  public InputStream getInputStream() {
    // Each call builds a new stream over getBytes, so every reader starts from the first byte.
    return new ByteArrayInputStream(resource.getBytes());
  }

  public int getContentLength() {
    return resource.getBytes().length;
  }

  public URL getSourceUrl() {
    return resource.source.getUrl();
  }
}
