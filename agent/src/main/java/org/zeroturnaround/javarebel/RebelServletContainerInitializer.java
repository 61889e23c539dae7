package org.zeroturnaround.javarebel;

import java.util.Set;

/**
 * A servlet container initializer that can be run again when its web application is reloaded.
 * During a reload the container calls {@link #onReload} instead of <code>onStartup</code>.
 */
public interface RebelServletContainerInitializer {

  /**
   * Called in place of <code>onStartup</code> while the web application is being reloaded.
   *
   * @param classes the classes found for the initializer's handled types, may be null
   * @param context the servlet context being reloaded
   */
  void onReload(Set classes, RebelServletContext context) throws Exception;
}
