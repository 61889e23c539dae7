/*
 * Decides, once per instance, whether the license e-mail should be aliased, using the license info
 * and a persisted preference flag. The decision is made in the constructor and returned by
 * shouldAlias. markAliased records the flag, so later instances built on the same preferences
 * return ALREADY_ALIASED. The only value sent is previousId, the license e-mail.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class AliasMessage extends ReportMessage
{
  /**
   * Any non-null stored value means the alias was already sent. The stored text itself is never
   * inspected.
   */
  private static final String ALIAS_GUID_SENT = "alias-guid-sent";
  private final ShouldAliasResponse response;
  private final Preferences preferences;

  /**
   * Only OK permits aliasing. MULTISEAT, LICENSE_SERVER, OTHER and MYJREBEL request an issue
   * report, while REMOTING_LICENSE, ALREADY_ALIASED and NO_LICENSE are silent refusals.
   */
  public enum ShouldAliasResponse
  {
    OK("OK", true, false),
    REMOTING_LICENSE("remoting license", false, false),
    ALREADY_ALIASED("already aliased", false, false),
    NO_LICENSE("no license", false, false),
    MULTISEAT("multiseat license", false, true),
    LICENSE_SERVER("license server", false, true),
    OTHER("other", false, true),
    MYJREBEL("MyJRebel", false, true);

    private final String msg;
    private final boolean shouldAlias;
    private final boolean shouldReportIssue;

    ShouldAliasResponse(String msg, boolean shouldAlias, boolean shouldReportIssue)
    {
      this.msg = msg;
      this.shouldAlias = shouldAlias;
      this.shouldReportIssue = shouldReportIssue;
    }

    public String getMessage()
    {
      return msg;
    }

    public boolean shouldAlias()
    {
      return shouldAlias;
    }

    public boolean shouldReportIssue()
    {
      return shouldReportIssue;
    }
  }


  public AliasMessage(SDKLicenseInfo info, Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata)
  {
    super("alias", MessageType.Alias, info, userMetadata, jRebelMetadata);
    this.preferences = preferences;
    // This must follow the preferences assignment, because findResponse reads preferences through
    // alreadyAliased.
    this.response = findResponse();
  }

  private boolean alreadyAliased()
  {
    return preferences.get(ALIAS_GUID_SENT) != null;
  }

  /**
   * Calling this repeatedly stores the flag once. It does not change this instance's already
   * computed response.
   */
  public void markAliased()
  {
    if (!alreadyAliased())
    {
      preferences.put(ALIAS_GUID_SENT, "true");
    }
  }

  /**
   * The checks run in order and the first match wins. Remoting is tested before the flag, so a
   * remoting license reports REMOTING_LICENSE even after aliasing. With null info and no flag the
   * result is NO_LICENSE. Any license source other than 4 or 5 (and not 1) gives LICENSE_SERVER,
   * and a single-seat license without an e-mail gives OTHER.
   */
  private ShouldAliasResponse findResponse()
  {
    if (info != null && info.isLicenseSourceRemoting())
    {
      return ShouldAliasResponse.REMOTING_LICENSE;
    }

    if (alreadyAliased())
    {
      return ShouldAliasResponse.ALREADY_ALIASED;
    }

    if (info == null)
    {
      return ShouldAliasResponse.NO_LICENSE;
    }
    else if (info.getLicenseSource() == 1)
    {
      return ShouldAliasResponse.MYJREBEL;
    }
    else if (!(info.getLicenseSource() == 4 || info.getLicenseSource() == 5))
    {
      // don't alias anything from the licence server
      return ShouldAliasResponse.LICENSE_SERVER;
    }
    else if (!isSingleSeat(info))
    {
      return ShouldAliasResponse.MULTISEAT;
    }
    else if (info.getEMail() == null)
    {
      return ShouldAliasResponse.OTHER;
    }
    else {
      return ShouldAliasResponse.OK;
    }
  }

  /**
   * Unlimited seats, or a null seat count, count as not single-seat. Only exactly one seat passes.
   */
  private boolean isSingleSeat(SDKLicenseInfo licenseInfo) {
    if (licenseInfo.areSeatsUnlimited()) {
      return false;
    }
    Integer numberOfSeats = licenseInfo.getNumberOfSeats();
    return numberOfSeats != null && numberOfSeats == 1;
  }

  public ShouldAliasResponse shouldAlias()
  {
    return response;
  }

  @Override
  protected ValueCollection loadValues()
  {
    return aliasValues();
  }

  /**
   * When the license e-mail is null, the collection is empty.
   */
  private ValueCollection aliasValues()
  {
    ValueCollection values = new ValueCollection();

    String email = info.getEMail();
    if (email != null)
    {
      values.add("previousId", email);
    }

    return values;
  }
}
