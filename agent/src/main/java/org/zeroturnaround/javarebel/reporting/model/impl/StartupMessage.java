/*
 * Builds the startup report: the inherited statistics values plus the first startup time and the
 * total startup count, with the count sent under two keys.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StartupMessage extends StatisticsMessage
{

  private final long first;
  private final long count;

  public StartupMessage(SDKLicenseInfo info, long first, long count, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                        MetricsStatistics statistics)
  {
    super("startup", MessageType.Startup, info, userMetadata, jRebelMetadata, statistics);
    this.count = count;
    this.first = first;
  }

  @Override
  protected ValueCollection loadValues()
  {
    return ValueCollection.merge(super.loadValues(), startupValues());
  }

  private ValueCollection startupValues()
  {
    ValueCollection values = new ValueCollection();
    // first is a millisecond time value converted by the inherited toUtcTimeString.
    values.add("startup.first-time", toUtcTimeString(first));
    values.add("startup.count-total", String.valueOf(count));

    // add "startup-count" as well
    values.add("startup-count", String.valueOf(count));
    return values;
  }

}
