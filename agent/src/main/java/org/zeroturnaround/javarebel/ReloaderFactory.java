package org.zeroturnaround.javarebel;

/**
 * Factory to obtain the {@link Reloader} instance. The agent start sets the core's instance;
 * until then {@link #getInstance()} returns <code>null</code>.
 */
public class ReloaderFactory {

  private static volatile Reloader instance;

  public static Reloader getInstance() {
    return instance;
  }

  /**
   * Sets the implementation. Meant for the agent core only.
   */
  public static void setInstance(Reloader impl) {
    instance = impl;
  }

}
