package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

/**
 * Factory to obtain the {@link RebelXmlIntegration} instance.
 */
public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegration INSTANCE = new DefaultRebelXmlIntegration();

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }

  /**
   * Knows no rebel.xml mappings, so every lookup answers <code>null</code> and the callers keep
   * the original locations.
   */
  static class DefaultRebelXmlIntegration implements RebelXmlIntegration {

    public RebelSource[] getRebelClassPathSources(File file) {
      return null;
    }

    public RebelSource[] getRebelClassPathSources(URL url) {
      return null;
    }

    public RebelSource[] getRebelWebSources(URL url) {
      return null;
    }
  }
}
