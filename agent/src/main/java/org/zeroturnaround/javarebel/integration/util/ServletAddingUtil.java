package org.zeroturnaround.javarebel.integration.util;

/**
 * Tells a container's request entry (the Jetty context handler CBPs) that a servlet was added on
 * this thread while the request's listeners reloaded the web app, so the request is redirected to
 * its own URL and mapped anew.
 */
public class ServletAddingUtil {

  private static final ThreadLocal added = new ThreadLocal();

  public static void servletAdded() {
    added.set(Boolean.TRUE);
  }

  public static boolean shouldRedirect() {
    return added.get() != null;
  }

  public static void exitPotentialRedirect() {
    added.remove();
  }
}
