package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Finds where the files of a servlet context come from.
 */
interface ServletContextFinder {

  SourceResult findSource(RebelServletContext context);
}
