package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * The servlet context a source is looked up for.
 */
class ServletRequestContext {

  private final RebelServletContext context;

  ServletRequestContext(RebelServletContext context) {
    this.context = context;
  }

  /**
   * The directory the container serves the context from, or null when not exploded.
   */
  File getRoot() {
    String path = context.getRealPath("/");
    return path == null ? null : new File(path);
  }
}
