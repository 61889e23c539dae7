/*
 * Resolves class and resource names against a list of directories. getLocalResources gathers every
 * existing file with that relative path, in list order, and the single-result methods take the
 * first of these, so an earlier directory shadows later ones.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;

/**
 * Class files and resources of the rebel.xml class path dirs, first dir first.
 */
public class DirResourceSource implements ClassResourceSource {

  private final List dirs;

  public DirResourceSource(List dirs) {
    this.dirs = dirs;
  }

  public Resource getClassResource(String className) {
    // A class name such as a.b.C becomes a/b/C.class; a '$' in a nested class name is left as it
    // is.
    return getLocalResource(className.replace('.', '/') + ".class");
  }

  public Resource getLocalResource(String name) {
    Resource[] found = getLocalResources(name);
    // Null when no directory holds the name.
    return found.length == 0 ? null : found[0];
  }

  public Resource[] getLocalResources(String name) {
    List found = new ArrayList();
    for (Iterator it = dirs.iterator(); it.hasNext();) {
      File f = new File((File) it.next(), name);
      if (f.exists()) found.add(new FileResource(f));
    }
    return (Resource[]) found.toArray(new Resource[found.size()]);
  }
}
