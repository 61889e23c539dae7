/*
 * Tracks one Resource's last-modified time, taken at construction, so that modified() reports true
 * once for each newer timestamp and then stores it; toString delegates to the resource.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

/**
 * Internal helper.
 */
public class MonitoredResource {

  private final Resource res;
  private long lastModified;

  public MonitoredResource(Resource res) {
    this.res = res;
    this.lastModified = res.lastModified();
  }

  public synchronized boolean modified() {
    if (res.lastModified() > lastModified) {
      lastModified = res.lastModified();
      return true;
    }
    return false;
  }

  public String toString() {
    return res.toString();
  }
}
