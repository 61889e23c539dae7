/*
 * Sends usage reports built from licence info and metadata to message backends, mostly through a
 * shared background executor that delays each send and retries failures. Public send methods first
 * throttle, using static timestamps or dates persisted in preferences, and then queue a task that
 * builds the message. On the executor thread that message passes through every filter and is sent,
 * after which the success callbacks run in order. Throttle timestamps are static and shared by all
 * instances, while the startup count and last-sent dates persist in preferences. Failures go to
 * the global error callbacks first, then to per-call ones.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.MetricsStatistics;
import org.zeroturnaround.javarebel.MetricsStatisticsFactory;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;

public class MixpanelMetrics implements Metrics {
  private static final int RETRY_COUNT = 2;
  private static final long RETRY_DELAY = 15 * 1000;
  private static final long MIN_RELOAD_INTERVAL = 5 * 1000;
  /**
   * Test mode is on when the system property rebel.test.metrics is "true". It shortens the stats
   * intervals to five seconds and stops stats sending from reading or storing the last sent date.
   */
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));

  /**
   * 300 * 1000 ms is five minutes and 3600 * 1000 ms is one hour, outside test mode.
   */
  private static final long MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 5000 : 300 * 1000;
  private static final long MIN_CLOUDREMOTE_STATS_INTERVAL = IS_TESTING_METRICS ? 5000 : 3600 * 1000;
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";
  private static final String LAST_CLOUD_REMOTE_STATS_DATE_KEY = "last-cr-stats-date";
  public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";

  /**
   * The single executor is started when the class loads, so every instance shares it. With a retry
   * count of 2 and a delay of 15000 ms, a failing task runs at most three times, 15 s apart.
   */
  private static final MetricsExecutor executor = new MetricsExecutor(RETRY_COUNT, RETRY_DELAY);

  static {
    executor.start();
  }

  /**
   * Each timestamp holds the earliest currentTimeMillis at which the next call of that kind is
   * accepted.
   */
  private volatile static boolean startupMessageSent = false;
  private volatile static long nextReloadEventAllowedAt = 0;
  private volatile static long nextStatsCheckAllowedAt = 0;
  private volatile static long nextCloudRemoteMsgCheckAllowedAt = 0;

  private final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;
  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final List<MetricsFilter> filters;
  private final List<MessagingErrorCallback> globalErrorCallbacks;

  public MixpanelMetrics(
    Preferences preferences,
    UserMetadata userMetadata,
    JRebelMetadata jRebelMetadata,
    List<MetricsFilter> filters,
    List<MessagingErrorCallback> globalErrorCallbacks
  ) {
    this.preferences = preferences;
    // Only the register message goes through browserController; every other message goes through
    // segmentIOBackend.
    this.segmentIOBackend = new SegmentIOBackend(preferences);
    this.browserController = new BrowserController(preferences, userMetadata);
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.filters = filters;
    this.globalErrorCallbacks = globalErrorCallbacks;
  }

  /**
   * Sends synchronously on the caller's thread. The register message skips the filters, while the
   * activate message passes through them. Each IOException is dropped because send has already
   * reported it, so a failed register still lets activate go out.
   */
  @Override
  public void sendActivationMessage(final Licensing.SDKLicenseInfo info, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback) {
    try {
      send(new RegisterMessage(info, userMetadata, jRebelMetadata), browserController, null, registerErrorCallback);
    } catch (IOException e) {
      // ignore since errors are already handled
    }
    try {
      filterAndSend(new ActivateMessage(info, userMetadata, jRebelMetadata, preferences), segmentIOBackend, null, activateErrorCallback);
    } catch (IOException e) {
      // ignore since errors are already handled
    }
  }

  public void sendReloadMessage(final SDKLicenceInfoProvider info) {
    long now = System.currentTimeMillis();
    // Calls within 5000 ms of an accepted one are dropped, not queued. For example, after a call
    // accepted at t=10000, the next is accepted from t=15000.
    if (now < nextReloadEventAllowedAt) {
      return;    // too early!
    }
    // The window is set before sending, so a send that later fails still blocks calls for the
    // interval.
    nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;

    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        // getLicenceInfo runs when the executor builds the message, at least a second later, so it
        // reflects licence state at send time.
        return new ReloadMessage(info.getLicenceInfo(), preferences, userMetadata, jRebelMetadata);
      }
    });
  }

  public void sendConfiguredMessage(final SDKLicenceInfoProvider info, final boolean isDirectoryMonitored) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new ConfiguredMessage(info.getLicenceInfo(), isDirectoryMonitored, userMetadata, jRebelMetadata);
      }
    });
  }

  public void sendStartupMessage(final SDKLicenceInfoProvider info) {
    // The flag is set before sending, so a failed startup send is never attempted again by a later
    // call in this class load.
    if (startupMessageSent) {
      return; // only the first exec of this method is relevant!
    }
    startupMessageSent = true;

    // The count is written back only after a successful send. A stored "4" gives 5, and if sending
    // fails the stored value stays 4. A non-numeric stored value makes Long.valueOf throw
    // NumberFormatException.
    final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new StartupMessage(info.getLicenceInfo(), count, userMetadata, jRebelMetadata);
      }
    },
    new MessagingCallback() {
      @Override
      public void callback(ReportMessage message) {
        preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
      }
    });
  }

  public void sendStatsMessage(final SDKLicenceInfoProvider info) {
    long now = System.currentTimeMillis();
    if (now < nextStatsCheckAllowedAt) {
      return;    // too early!
    }
    nextStatsCheckAllowedAt = now + MIN_STATS_INTERVAL;

    // With no stored date (first run, or test mode) null is passed, and only the last daily entry
    // is sent below.
    String lastDate = IS_TESTING_METRICS ? null: preferences.get(LAST_STATS_DATE_KEY);
    List<MetricsStatistics.Daily> dailies = MetricsStatisticsFactory.getInstance().getDailyStatistics(lastDate);
    if (dailies.isEmpty()){
      return;
    }
    if (lastDate == null) { // take only the last finished day
      dailies = Collections.singletonList(dailies.get(dailies.size() - 1));
    }

    // Each day is queued as its own task, and the stored date is updated after each day's
    // successful send, not once for the whole batch.
    for (final MetricsStatistics.Daily daily: dailies) {
      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return new StatsMessage(info.getLicenceInfo(), daily, userMetadata, jRebelMetadata, preferences);
        }
      },
      new MessagingCallback() {

        @Override
        public void callback(ReportMessage message) {
          if (IS_TESTING_METRICS) return;
          preferences.put(LAST_STATS_DATE_KEY, daily.getDate());
        }
      });
    }
  }

  /**
   * Builds a stats message synchronously, with no throttling, sending or date update. With no
   * daily entries it returns an anonymous StatisticsMessage named "stats"; otherwise it returns a
   * StatsMessage for the last entry.
   */
  public ReportMessage createStatsMessage(SDKLicenceInfoProvider info) {
    String lastDate = preferences.get(LAST_STATS_DATE_KEY);
    List<MetricsStatistics.Daily> dailies = MetricsStatisticsFactory.getInstance().getDailyStatistics(lastDate);
    if (dailies.isEmpty()) {
      return new StatisticsMessage("stats", MessageType.Stats, info.getLicenceInfo(), userMetadata, jRebelMetadata) { };
    } else {
      return new StatsMessage(info.getLicenceInfo(), dailies.get(dailies.size() - 1), userMetadata, jRebelMetadata, preferences);
    }
  }

  @Override
  public void sendMulticastMessage(final SDKLicenceInfoProvider info) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new MulticastMessage(info.getLicenceInfo(), userMetadata, jRebelMetadata);
      }
    });
  }

  public void sendCloudRemoteStatsMessage(final CloudRemoteStatsMessage message, MessagingCallback messagingCallback) {
    // Identify-only messages are throttled in memory to one per hour (five seconds in test mode).
    // Stats messages are limited to one per UTC day through a stored date.
    if (message.isIdentifyOnly()) {
      long now = System.currentTimeMillis();
      if (now < nextCloudRemoteMsgCheckAllowedAt) {
        return;
      }
      nextCloudRemoteMsgCheckAllowedAt = now + MIN_CLOUDREMOTE_STATS_INTERVAL;

      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return message;
        }
      }, messagingCallback);
    } else { // stats messages
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // ISO 8601 date in UTC
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      final String today = sdf.format(new Date());
      final String lastDate = preferences.get(LAST_CLOUD_REMOTE_STATS_DATE_KEY);
      // Fixed-width yyyy-MM-dd strings sort in calendar order, so a string comparison skips
      // sending when the stored date is today or later.
      if (lastDate != null && today.compareTo(lastDate) <= 0) {
        return;
      }

      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return message;
        }
      },
      new MessagingCallback() {
        @Override
        public void callback(ReportMessage message) {
          // This stores the date before the caller's messagingCallback runs, since send runs
          // callbacks in array order.
          preferences.put(LAST_CLOUD_REMOTE_STATS_DATE_KEY, today);
        }
      },
      messagingCallback);
    }
  }

  /**
   * Each task waits at least one second in the queue. Building runs on the executor thread, so an
   * exception from a builder also goes through the retry path.
   */
  private void sendAsync(final MessageBuilder messageBuilder, final MessagingCallback... callbacks) {
    executor.add(new DelayedRunnable(1000) {
      @Override
      public void run() {
        try {
          // A null error-callback array means only the global error callbacks are told of
          // failures; send checks for the null array.
          filterAndSend(messageBuilder.build(), segmentIOBackend, callbacks, null);
        } catch (IOException e) {
          // Rethrowing unchecked lets the executor schedule a retry. Only IOException reaches
          // here; send reports other exceptions and then swallows them, so those are not retried.
          throw new RuntimeException(e); // will be handled/logged by the executor
        }
      }
    });
  }

  private void filterAndSend(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks,
                             MessagingErrorCallback... errorCallbacks) throws IOException {
    // If any filter returns true, the message is dropped silently, with no callbacks, error
    // callbacks or retry.
    for (MetricsFilter filter: filters) {
      if (filter.shouldDiscardMessage(message)) {
        return;
      }
    }
    send(message, backend, callbacks, errorCallbacks);
  }

  private void send(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks,
                    MessagingErrorCallback... errorCallbacks) throws IOException {
    // Success callbacks run only after sendMessage returns normally. An exception thrown by a
    // callback is caught below like a failed send, so the error callbacks run for it.
    try {
      backend.sendMessage(message);
      if (callbacks != null) {
        for (MessagingCallback callback: callbacks) {
          callback.callback(message);
        }
      }
    } catch (Exception e) {
      for (MessagingErrorCallback globalErrorCallback: globalErrorCallbacks) {
        globalErrorCallback.callback(message, e);
      }
      if (errorCallbacks != null) for (MessagingErrorCallback errorCallback: errorCallbacks) {
        errorCallback.callback(message, e);
      }
      // Only IOException propagates; any other exception ends here after being reported.
      if (e instanceof IOException) {
        throw (IOException) e;
      }
    }
  }

  @Override
  public void sendConnectivityMessage(final SDKLicenceInfoProvider info, final boolean isOffline) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new ConnectivityMessage(info.getLicenceInfo(), isOffline, userMetadata, jRebelMetadata);
      }
    });
  }

  private interface MessageBuilder {
    ReportMessage build();
  }
}
