package org.zeroturnaround.javarebel;

/**
 * Factory to obtain the {@link Configuration} instance. The agent start sets the core's instance;
 * until then {@link #getInstance()} returns <code>null</code>.
 */
public class ConfigurationFactory {

  private static volatile Configuration instance;

  public static Configuration getInstance() {
    return instance;
  }

  /**
   * Sets the implementation. Meant for the agent core only.
   */
  public static void setInstance(Configuration impl) {
    instance = impl;
  }

}
