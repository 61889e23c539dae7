/*
 * Builds the configured report: the inherited statistics values plus a configured flag, the
 * first-configuration time, and an optional monitored flag.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConfiguredMessage extends StatisticsMessage
{
  private final boolean isDirectoryMonitored;
  private final long first;

  public ConfiguredMessage(SDKLicenseInfo info, long first, boolean isDirectoryMonitored, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics)
  {
    super("configured", MessageType.Configured, info, userMetadata, jRebelMetadata, statistics);
    this.isDirectoryMonitored = isDirectoryMonitored;
    this.first = first;
  }

  @Override
  protected ValueCollection loadValues()
  {
    return ValueCollection.merge(super.loadValues(), configuredValues());
  }

  private ValueCollection configuredValues()
  {
    ValueCollection values = new ValueCollection();
    // Flags here are sent as the string "true", not as a Boolean, unlike the boolean flags in
    // ConnectivityMessage.
    values.add("configured", String.valueOf(Boolean.TRUE));
    // first is a millisecond time value converted by the inherited toUtcTimeString.
    values.add("configured.first-time", toUtcTimeString(first));

    // When the directory is not monitored, the key is omitted rather than sent as false.
    if (isDirectoryMonitored)
    {
      values.add("monitored", String.valueOf(Boolean.TRUE));
    }

    return values;
  }

}
