package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

/**
 * The licence state last seen by the IDE client; license is null while none is known.
 */
public class LicensingStatus {

  public final Licensing.SDKLicenseInfo license;

  public LicensingStatus(Licensing.SDKLicenseInfo license) {
    this.license = license;
  }

  public boolean isValid() {
    return license != null && license.isValid();
  }

  public String toString() {
    return "LicensingStatus[valid=" + isValid() + "]";
  }
}
