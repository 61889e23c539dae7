package org.zeroturnaround.javarebel;

/**
 * Supplies the current license information, for example to the usage reports.
 */
public interface SDKLicenceInfoProvider {

  /**
   * Returns the license information to use at the time of the call.
   */
  Licensing.SDKLicenseInfo getLicenceInfo();
}
