package com.talnolio.javarebel;

import java.io.File;

/**
 * The web roots configured for a servlet context, searched in order.
 */
class ServletConfig {

  final File[] webRoots;

  ServletConfig(File[] webRoots) {
    this.webRoots = webRoots;
  }
}
