package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Sends usage reporting messages.
 */
public interface Metrics {

  void sendActivationMessage(Licensing.SDKLicenseInfo sdkLicenseInfo, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback);

  void sendReloadMessage();

  void sendConfiguredMessage(boolean isDirectoryMonitored);

  void sendStartupMessage();

  void sendStatsMessage();

  ReportMessage createStatsMessage();

  ReportMessage createStatsMessage(long untilDate);

  void sendMulticastMessage();
}
