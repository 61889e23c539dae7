package org.zeroturnaround.javarebel;

/**
 * Miscellaneous services for the integrations.
 */
public interface MiscIntegration {

  /**
   * Marks the current thread as being inside a resource lookup that must see the resources as
   * the agent serves them. Calls nest and each must be paired with {@link #exitResourceMonitor()}.
   */
  void enterResourceMonitor();

  /**
   * Ends the innermost {@link #enterResourceMonitor()} of the current thread.
   */
  void exitResourceMonitor();
}
