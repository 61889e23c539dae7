package org.zeroturnaround.javarebel.reporting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;

import com.talnolio.javarebel.conf.RebelFileLayout;

/**
 * Builds a Metrics that sends through the HTTP backend (rebel.metrics.url), with no filters, no
 * global success callbacks and no extra send delay beyond the executor's.
 */
public class MetricsBuilder {

  private final Preferences preferences;
  private final MetricsExecutor executor;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final SDKLicenceInfoProvider infoProvider;
  private final MetricsStatistics statistics;
  private final List<MessagingErrorCallback> errorCallbacks = new ArrayList<MessagingErrorCallback>();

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
        new ArrayList<MetricsFilter>(), errorCallbacks, new ArrayList<MessagingCallback>(),
        0, infoProvider, backend, backend, statistics);
  }

  /**
   * The agent start: unless "rebel.metrics" is false, queues the startup message on a daemon
   * executor, and a reload message after each class reload (at most one each 5 s). They are sent
   * after the executor's initial delay, without retries; a failed send is logged once.
   */
  public static void sendStartupMessage() {
    final Logger log = LoggerFactory.getInstance();
    try {
      Configuration conf = ConfigurationFactory.getInstance();
      if (!conf.isPluginEnabled("metrics")) {
        log.log("Usage reporting switched off by rebel.metrics=false.");
        return;
      }
      File base = RebelFileLayout.getBaseDir();
      final Licensing licensing = LicensingFactory.getInstance();
      MetricsBuilder builder = getInstance(PreferencesFactory.getInstance(base), new MetricsExecutor(0, 0),
          new UserMetadata(conf.getProperty("rebel.user"), conf.getProperty("rebel.env.ide"),
              conf.getProperty("rebel.env.ide.product"), conf.getProperty("rebel.env.ide.version"),
              conf.getProperty("rebel.env.ide.plugin.version")),
          new JRebelMetadata("legacy-core", conf.getProperty("rebel.version"), conf.getProperty("rebel.log"), null),
          new SDKLicenceInfoProvider() {
            public Licensing.SDKLicenseInfo getLicenceInfo() {
              return licensing.getLicenseInfo();
            }
          }, new MetricsStatisticsImpl(base));
      builder.errorCallbacks.add(new MessagingErrorCallback() {
        public void callback(ReportMessage message, Exception e) {
          log.log("Usage report '" + message.getName() + "' not sent: " + e);
        }
      });
      final Metrics metrics = builder.build();
      metrics.sendStartupMessage();
      ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
        public void onClassEvent(int eventType, Class<?> klass) {
          metrics.sendReloadMessage();
        }

        public int priority() {
          return PRIORITY_DEFAULT;
        }
      });
    } catch (Throwable t) {
      log.error(t);
    }
  }
}
