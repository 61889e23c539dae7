/*
 * Remembers a resource's modification time and reports each later increase once.
 */
package org.zeroturnaround.javarebel.integration.struts;

import org.zeroturnaround.javarebel.Resource;

/**
 * 
 * Class represents a monitored file
 * 
 */
public class MonitoredFile {
  private Resource resource;
  private long lastModified;

  public MonitoredFile(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  public boolean hasChanged() {
    // Only a strictly newer time counts, and it becomes the new baseline. For example, with a
    // baseline of 100 and a current time of 150, this returns true, and the next call returns
    // false.
    if (resource.lastModified() > lastModified) {
      lastModified = resource.lastModified();
      return true;
    } else {
      return false;
    }
  }

  public String toString() {
    return new StringBuffer().append("MonitoredFile resource=").append(resource).toString();
  }
}
