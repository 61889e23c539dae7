package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Accepts the paths that a rebel.xml source serves.
 */
public class RebelSourcePathFilter implements PathFilter {

  private final RebelSource source;

  public RebelSourcePathFilter(RebelSource source) {
    this.source = source;
  }

  public boolean accept(String path) {
    return source.acceptPath(path);
  }
}
