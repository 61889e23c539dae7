/*
 * Gives out one shared MiscIntegration that counts, for each thread, how deeply resource monitor
 * calls are nested, using a thread-local counter that enter raises and exit lowers.
 */
package org.zeroturnaround.javarebel;

/**
 * Factory to obtain the {@link MiscIntegration} instance.
 */
public class MiscIntegrationFactory {

  private static final MiscIntegration INSTANCE = new DefaultMiscIntegration();

  public static MiscIntegration getInstance() {
    return INSTANCE;
  }

  /**
   * Counts the resource monitor nesting depth per thread.
   */
  static class DefaultMiscIntegration implements MiscIntegration {

    private final ThreadLocal depth = new ThreadLocal();

    public void enterResourceMonitor() {
      Integer d = (Integer) depth.get();
      depth.set(Integer.valueOf(d == null ? 1 : d.intValue() + 1));
    }

    public void exitResourceMonitor() {
      Integer d = (Integer) depth.get();
      // An exit with no count, or the last exit, removes the thread's entry instead of storing
      // zero, so an idle thread keeps no value.
      if (d == null || d.intValue() <= 1) {
        depth.remove();
      }
      else {
        depth.set(Integer.valueOf(d.intValue() - 1));
      }
    }
  }
}
