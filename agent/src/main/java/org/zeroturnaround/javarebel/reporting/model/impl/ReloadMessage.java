/*
 * Builds the reload report: the inherited statistics values, first-reload properties, an optional
 * first-reload time, and a one-time reload.is-first flag. The one-time flag is persisted through
 * preferences while the values load, so across instances sharing those preferences it is sent at
 * most once.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage extends StatisticsMessage
{
  private final PreferenceAdapterFactory preferenceAdapter;
  private final Preferences preferences;

  public ReloadMessage(SDKLicenseInfo info, Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics)
  {
    super("reload", MessageType.Reload, info, userMetadata, jRebelMetadata, statistics);
    this.preferences = preferences;

    // Wraps the same preferences so that typed preference helpers such as getBooleanPref can be
    // used.
    preferenceAdapter = new PreferenceAdapterFactory()
    {
      @Override
      public Preferences getPrefs()
      {
        return preferences;
      }
    };
  }

  @Override
  protected ValueCollection loadValues()
  {
    return ValueCollection.merge(super.loadValues(), reloadValues());
  }

  private ValueCollection reloadValues()
  {
    ValueCollection values = new ValueCollection();
    values.add("reloaded", String.valueOf(Boolean.TRUE));

    // statistics is the field inherited from the parent, built from the constructor argument.
    for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForReloadMessage(statistics, preferences).entrySet())
    {
      values.add(entry.getKey(), entry.getValue());
    }

    // A value of zero or less means no saved redeploy, and the key is then left out.
    if (statistics.getFirstSavedRedeploy() > 0L)
      values.add("reload.first-time", toUtcTimeString(statistics.getFirstSavedRedeploy()));

    // An unset preference reads as false.
    BooleanPreference reloadIsFirstSent = preferenceAdapter.getBooleanPref("reload.is-first.sent", false);
    if ((Boolean)reloadIsFirstSent.getValue() == false)
    {
      // Send/mark the "reload.is-first" event only once, and only when not running on a remoting installation
      if (!info.isLicenseSourceRemoting())
      {
        // The flag is persisted when values are loaded (first property access), not when the
        // message is delivered. Caching keeps this to once per instance.
        reloadIsFirstSent.setValue(true);
        // Track-only, so getProperties includes it but getIdentifyProperties drops it.
        values.addTrackOnly("reload.is-first", true);
      }
    }

    return values;
  }

}
