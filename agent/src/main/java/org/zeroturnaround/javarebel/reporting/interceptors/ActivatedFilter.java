package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * A report message filter that filters out all messages from unactivated JavaRebels.
 * However it won't filter out unactivated REGISTER messages. 
 */
public class ActivatedFilter extends AbstractFilter {

  @Override
  protected boolean shouldDiscardMessage(ReportMessage message) {
    return !shouldKeepMessage(message);
  }

  private boolean shouldKeepMessage(ReportMessage message) {
    // Register messages are always kept, whatever their license info.
    if (message.getType() == MessageType.Register) {
      return true;
    }
    Licensing.SDKLicenseInfo licenseInfo = message.getLicenseInfo();
    // A message with no license info is discarded, as is one whose license type is 128.
    return (licenseInfo != null && licenseInfo.getLicenseType() != 128);
  }
  
}
