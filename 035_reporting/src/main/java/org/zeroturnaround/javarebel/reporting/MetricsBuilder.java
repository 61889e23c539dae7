package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;

import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Builds a Metrics that sends through the HTTP backend (rebel.metrics.url), with no filters or
 * global callbacks and no extra send delay beyond the executor's.
 */
public class MetricsBuilder {

  private final Preferences preferences;
  private final MetricsExecutor executor;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final SDKLicenceInfoProvider infoProvider;
  private final MetricsStatistics statistics;

  private MetricsBuilder(Preferences preferences, MetricsExecutor executor, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, SDKLicenceInfoProvider infoProvider, MetricsStatistics statistics) {
    this.preferences = preferences;
    this.executor = executor;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.infoProvider = infoProvider;
    this.statistics = statistics;
  }

  public static MetricsBuilder getInstance(Preferences preferences, MetricsExecutor executor, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, SDKLicenceInfoProvider infoProvider, MetricsStatistics statistics) {
    return new MetricsBuilder(preferences, executor, userMetadata, jRebelMetadata, infoProvider, statistics);
  }

  public Metrics build() {
    SegmentIOBackend backend = new SegmentIOBackend();
    return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata, executor,
        new ArrayList<MetricsFilter>(), new ArrayList<MessagingErrorCallback>(), new ArrayList<MessagingCallback>(),
        0, infoProvider, backend, backend, statistics);
  }
}
