/*
 * Builds the connectivity report: the inherited statistics values plus an ok flag and an optional
 * issue text for each of three connections (IDE, core and browser). The IDE issue comes from the
 * offline argument. The core and browser issues are extras read from the license info at
 * construction.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConnectivityMessage extends StatisticsMessage
{

  private final String ideIssue;
  private final String coreIssue;
  private final String browserIssue;

  public ConnectivityMessage(SDKLicenseInfo info, boolean isOffline, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                             MetricsStatistics statistics)
  {
    super("connectivity", MessageType.Connectivity, info, userMetadata, jRebelMetadata, statistics);
    // Being offline is the only IDE issue. Null means the connection is ok.
    this.ideIssue = isOffline ? "Offline" : null;
    // info is dereferenced here, so this message needs non-null license info.
    this.coreIssue = info.getExtra("mixpanel-core-issue");
    this.browserIssue = info.getExtra("mixpanel-browser-issue");
  }

  @Override
  protected ValueCollection loadValues()
  {
    return ValueCollection.merge(super.loadValues(), connectivityValues());
  }

  private ValueCollection connectivityValues()
  {
    ValueCollection values = new ValueCollection();

    setIssue(values, "ide-connection", ideIssue);
    setIssue(values, "core-connection", coreIssue);
    setIssue(values, "browser-connection", browserIssue);

    return values;
  }

  /**
   * The name key gets true when value is null or empty; otherwise it gets false and name-issue
   * gets the text. For example, an offline IDE gives ide-connection=false and
   * ide-connection-issue=Offline. A whitespace-only value counts as an issue, unlike isBlank.
   */
  private void setIssue(ValueCollection values, String name, String value)
  {
    boolean isOk = value == null || value.length() <= 0;
    values.add(name, isOk);
    if (!isOk)
    {
      values.add(name + "-issue", value);
    }
  }
}
