package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Factory to obtain the {@link ResourceIntegration} instance. The agent start sets the core's
 * instance; until then the default one below is returned.
 */
public class ResourceIntegrationFactory {

  private static volatile ResourceIntegration instance = new DefaultResourceIntegration();

  public static ResourceIntegration getInstance() {
    return instance;
  }

  /**
   * Sets the implementation. Meant for the agent core only.
   */
  public static void setInstance(ResourceIntegration impl) {
    instance = impl;
  }

  /**
   * Delivers no change notifications: registration reports failure and the service is disabled,
   * so the callers fall back to scanning.
   */
  static class DefaultResourceIntegration implements ResourceIntegration {

    public boolean addFileListener(File file, FileEventListener listener) {
      return false;
    }

    public void removeFileListener(FileEventListener listener) {
    }

    public boolean isEnabled() {
      return false;
    }
  }
}
