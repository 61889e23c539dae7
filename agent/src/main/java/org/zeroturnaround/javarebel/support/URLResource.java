/*
 * Delegates each Resource method to the resource that ResourceUtil builds from the URL, so it
 * behaves exactly like that resource.
 */
package org.zeroturnaround.javarebel.support;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * A resource read from its URL on each access (see {@link ResourceUtil#asResource(URL)}).
 */
public class URLResource implements Resource {

  private final Resource res;

  public URLResource(URL url) {
    // The delegate is built once, here; every later call goes to this same object.
    this.res = ResourceUtil.asResource(url);
  }

  public byte[] getBytes() {
    return res.getBytes();
  }

  public long lastModified() {
    return res.lastModified();
  }

  public URL toURL() {
    return res.toURL();
  }

  public String toString() {
    return res.toString();
  }
}
