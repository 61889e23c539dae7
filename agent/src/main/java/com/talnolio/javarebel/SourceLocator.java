package com.talnolio.javarebel;

import java.io.File;

/**
 * Picks the source directory of a servlet context: the first configured web root that exists,
 * else the directory the container serves.
 */
class SourceLocator {

  static File locate(ServletConfig config, ServletRequestContext context) {
    for (int i = 0; config != null && config.webRoots != null && i < config.webRoots.length; i++) {
      if (config.webRoots[i].isDirectory()) return config.webRoots[i];
    }
    return context.getRoot();
  }
}
