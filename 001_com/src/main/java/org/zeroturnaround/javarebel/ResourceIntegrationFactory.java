package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Factory to obtain the {@link ResourceIntegration} instance.
 */
public class ResourceIntegrationFactory {

  private static final ResourceIntegration INSTANCE = new DefaultResourceIntegration();

  public static ResourceIntegration getInstance() {
    return INSTANCE;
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
