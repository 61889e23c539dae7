/*
 * Combines path filters with logical AND: a path passes only if every filter accepts it, stopping
 * at the first rejection; an empty list accepts everything.
 */
package org.zeroturnaround.javarebel.watcher;

public class MultiPathFilter implements PathFilter {

  private final PathFilter[] filters;

  private MultiPathFilter(PathFilter... filters) {
    this.filters = filters;
  }

  public static MultiPathFilter make(PathFilter... filters) {
    return new MultiPathFilter(filters);
  }

  public boolean accept(String path) {
    for (PathFilter pf : filters) {
      if (!pf.accept(path)) {
        return false;
      }
    }
    return true;
  }
}
