package org.zeroturnaround.javarebel.reloadinfo;

/**
 * Factory to obtain the {@link ReloadInfoIntegration} instance. Until the core sets one, a
 * reflection based {@link ClassStructureSnapshots} is handed out.
 */
public class ReloadInfoIntegrationFactory {

  private static volatile ReloadInfoIntegration instance = new ClassStructureSnapshots();

  public static ReloadInfoIntegration getInstance() {
    return instance;
  }

  public static void setInstance(ReloadInfoIntegration impl) {
    instance = impl;
  }
}
