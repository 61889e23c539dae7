/*
 * Holds a ReloadContext per thread between enter and exit. Replaceable services added on that
 * thread go to it, and outside that window they are dropped.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

public class StartContext {

  private static final ThreadLocal<ReloadContext> context = new ThreadLocal<ReloadContext>();

  public static void enter(ReloadContext rc) {
    context.set(rc);
  }

  public static void exit() {
    context.set(null);
  }

  public static void addReplaceableService(JrReplaceableService service) {
    if (context.get() != null) {
      context.get().addReplaceableService(service);
    }
  }

}
