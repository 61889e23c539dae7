/*
 * Builds the multicast report: the inherited statistics values plus a multicast time stamp.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class MulticastMessage extends StatisticsMessage
{
  public MulticastMessage(SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics)
  {
    super("multicast", MessageType.Multicast, info, userMetadata, jRebelMetadata, statistics);
  }

  @Override
  protected ValueCollection loadValues()
  {
    return ValueCollection.merge(super.loadValues(), multicastValues());
  }

  private ValueCollection multicastValues()
  {
    ValueCollection values = new ValueCollection();
    // The time is taken when values are first loaded, which can be later than construction, and it
    // stays fixed after caching.
    values.add("multicast", toUtcTimeString(System.currentTimeMillis()));
    return values;
  }

}
