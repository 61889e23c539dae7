package org.springframework.beans;

/**
 * Holds the JrConfigurationReloader that all bean factories share.
 */
public class ConfigurationReloaderHolder {

  private static final JrConfigurationReloader instance = new JrConfigurationClassReloader();

  public static JrConfigurationReloader getInstance() {
    return instance;
  }
}
