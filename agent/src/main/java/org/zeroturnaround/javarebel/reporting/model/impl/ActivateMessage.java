/*
 * Builds the activation report: the inherited statistics values, followed by a registered-via
 * entry read from preferences when the message is constructed.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage extends StatisticsMessage
{
  public static final String REGISTERED_VIA_KEY = "registered-via";

  private final String registeredVia;

  public ActivateMessage(SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Preferences preferences, MetricsStatistics statistics)
  {
    super("activate", MessageType.Activate, info, userMetadata, jRebelMetadata, statistics);
    // Read once here, so later changes to the preference do not affect this message.
    this.registeredVia = preferences.get(REGISTERED_VIA_KEY);
  }

  @Override
  protected ValueCollection loadValues()
  {
    // activateValues comes last, so its registered-via overrides any same-named key from the
    // parent.
    return ValueCollection.merge(super.loadValues(), activateValues());
  }

  private ValueCollection activateValues()
  {
    ValueCollection values = new ValueCollection();

    // A null or whitespace-only preference leaves the key out entirely.
    if (!isBlank(registeredVia))
    {
      values.add(REGISTERED_VIA_KEY, registeredVia);
    }

    return values;
  }
}
