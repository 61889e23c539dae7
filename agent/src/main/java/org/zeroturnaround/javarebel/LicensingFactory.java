package org.zeroturnaround.javarebel;

/**
 * Factory to obtain the {@link Licensing} instance. The core sets the instance once licensing
 * is initialized; until then {@link #getInstance()} returns <code>null</code>.
 */
public class LicensingFactory {

  private static volatile Licensing instance;

  public static Licensing getInstance() {
    return instance;
  }

  /**
   * Sets the licensing implementation. Meant for the agent core only.
   */
  public static void setInstance(Licensing licensing) {
    instance = licensing;
  }
}
