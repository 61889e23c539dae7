/*
 * Gathers the string identifiers of notification commands as shared constants, so the code that
 * sends a command and the code that matches it compare one value.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public class Command {
  public static final String OPEN_ADVANCED_SETTINGS_PAGE = "openAdvancedPage";
  public static final String OPEN_REMOTING_SERVERS_PAGE = "openRemotingServers";
  public static final String OPEN_LICENSE_ACTIVATION = "openLicenseActivation";
  public static final String OPEN_LICENSE_ACTIVATION_ENTER_LICENSE = "openLicenseActivationEnterLicense";
  /**
   * Unlike the other keys this value begins with '#', so matching code must use it exactly.
   */
  public static final String OPEN_STARTUP_SETTINGS_PAGE = "#options";
  public static final String OPEN_REMOTING_CONSOLE = "openRemotingConsole";
  public static final String OPEN_UPDATE_PAGE_RELEASE = "openUpdatePageRelease";
  public static final String OPEN_UPDATE_PAGE_NIGHTLY = "openUpdatePageNightly";
}
