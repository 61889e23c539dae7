package org.zeroturnaround.javarebel;

/**
 * Factory to obtain the {@link Integration} instance. The agent start sets the core's instance;
 * until then {@link #getInstance()} returns <code>null</code>.
 */
public class IntegrationFactory {

  private static volatile Integration instance;

  public static Integration getInstance() {
    return instance;
  }

  /**
   * Sets the implementation. Meant for the agent core only.
   */
  public static void setInstance(Integration impl) {
    instance = impl;
  }

}
