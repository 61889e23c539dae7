/*
 * Builds the alias-issue report: the inherited statistics values plus a reason taken from the
 * alias decision that triggered it.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.AliasMessage.ShouldAliasResponse;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class AliasIssueMessage extends StatisticsMessage
{

  private final ShouldAliasResponse response;

  public AliasIssueMessage(SDKLicenseInfo info, ShouldAliasResponse response, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics)
  {
    super("alias-issue", MessageType.AliasIssue, info, userMetadata, jRebelMetadata, statistics);
    // May be null, in which case no reason is added.
    this.response = response;
  }

  @Override
  protected ValueCollection loadValues()
  {
    // Merged after the parent values, so reason overrides any inherited key with that name.
    return ValueCollection.merge(super.loadValues(), aliasValues());
  }

  private ValueCollection aliasValues()
  {
    ValueCollection values = new ValueCollection();

    if (response != null)
    {
      // The value is the enum's text rather than its constant name. For example, MULTISEAT sends
      // "multiseat license".
      values.add("reason", response.getMessage());
    }

    return values;
  }
}
