/*
 * Adapts a patched SAP loader's local lookups to ClassResourceSource, passing each query to the
 * wrapped SapResourceSource.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * The class resource source of a patched SAP loader, answered by its local lookups.
 */
public class SapClassResourceSourceImpl implements ClassResourceSource {

  private final SapResourceSource source;

  public SapClassResourceSourceImpl(SapResourceSource source) {
    this.source = source;
  }

  /**
   * A class name becomes its resource path, so a.b.C is looked up as a/b/C.class; nested names
   * keep their $.
   */
  public Resource getClassResource(String className) {
    return source.getRebelLocalResource(className.replace('.', '/') + ".class");
  }

  public Resource getLocalResource(String name) {
    return source.getRebelLocalResource(name);
  }

  public Resource[] getLocalResources(String name) {
    return source.getRebelLocalResources(name);
  }
}
