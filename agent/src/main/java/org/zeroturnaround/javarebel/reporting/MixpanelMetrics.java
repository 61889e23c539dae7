/*
 * Reports usage events by building ReportMessage objects and passing them to one of two message
 * backends, each wrapped in LazyInitMessageBackendDecorator. Most send methods wrap a
 * MessageBuilder and queue it through sendAsync, so the message is built on the executor's thread
 * when the task runs. It then goes through filterAndSend and send, which notify global and
 * per-call callbacks. Static volatile deadlines and a static flag throttle reload, stats and
 * cloud-remote messages for every instance in the JVM. Preferences keeps counters and last-sent
 * dates between runs, and the executor runs from construction until shutdown.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.LazyInitMessageBackendDecorator;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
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
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;

public class MixpanelMetrics implements Metrics {

  /**
   * Reload events closer together than this are dropped, not delayed: a send at 10,000 ms moves
   * the next allowed time to 15,000 ms.
   */
  private static final long MIN_RELOAD_INTERVAL = 5000; // 5 sec
  /**
   * When the system property rebel.test.metrics is "true", the stats interval shrinks from 300,000
   * ms to 5,000 ms and the cloud-remote interval from 3,600,000 ms to 5,000 ms, and
   * sendStatsMessage ignores the stored last stats date.
   */
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));
  private static final long MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 5 * 1000 : 5 * 60 * 1000;
  private static final long MIN_CLOUDREMOTE_STATS_INTERVAL = IS_TESTING_METRICS ? 5 * 1000 : 60 * 60 * 1000;

  /**
   * Preference keys: the two first-time keys hold epoch milliseconds written once by getFirstTime,
   * the startup count is a decimal string, and the two date keys are written only by success
   * callbacks.
   */
  private static final String CONFIGURED_FIRST_TIME = "configured-startup-time";
  private static final String STARTUP_FIRST_TIME = "first-startup-time";
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";
  private static final String LAST_CLOUD_REMOTE_STATS_DATE_KEY = "last-cr-stats-date";

  private final MetricsExecutor executor;

  /**
   * Defers building the message until the queued task runs, so licence info and first-time values
   * are read at send time, not call time.
   */
  private interface MessageBuilder {
    ReportMessage build();
  }

  /**
   * Exposes the Daily a stats message is built from, so the success callback can store that day's
   * date.
   */
  private interface StatsMessageBuilder extends MessageBuilder {
    Daily getDaily();
  }

  /**
   * Static, so the once-per-JVM flag and the throttle deadlines are shared by every instance; a
   * deadline of 0 lets the first call through.
   */
  private static volatile boolean startupMessageSent;
  private static volatile long nextReloadEventAllowedAt = 0;
  private static volatile long nextStatsCheckAllowedAt = 0;
  private static volatile long nextCloudRemoteMsgCheckAllowedAt = 0;

  private final SDKLicenceInfoProvider licenceInfoProvider;
  private final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;
  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final List<MetricsFilter> filters;
  private final List<MessagingErrorCallback> globalErrorCallbacks;
  private final List<MessagingCallback> globalSuccessCallbacks;
  private final int messageDelay;
  private final MetricsStatistics stats;

  /**
   * Package-private; it starts the executor at once, so every constructed instance has a running
   * executor that shutdown must stop.
   */
  MixpanelMetrics(
    Preferences preferences,
    UserMetadata userMetadata,
    JRebelMetadata jRebelMetadata,
    MetricsExecutor executor,
    List<MetricsFilter> filters,
    List<MessagingErrorCallback> globalErrorCallbacks,
    List<MessagingCallback> globalSuccessCallbacks,
    int messageDelay,
    SDKLicenceInfoProvider licenceInfoProvider,
    MessageBackend segmentIOBackend, MessageBackend browserController, MetricsStatistics stats) {
      this.licenceInfoProvider = licenceInfoProvider;
      this.preferences = preferences;
      this.segmentIOBackend = new LazyInitMessageBackendDecorator(segmentIOBackend);
      this.browserController = new LazyInitMessageBackendDecorator(browserController);
      this.userMetadata = userMetadata;
      this.jRebelMetadata = jRebelMetadata;
      this.filters = filters;
      this.globalErrorCallbacks = globalErrorCallbacks;
      this.globalSuccessCallbacks = globalSuccessCallbacks;
      this.messageDelay = messageDelay;
      this.stats = stats;
      this.executor = executor;
      this.executor.start();
  }

  @Override
  public void sendActivationMessage(final Licensing.SDKLicenseInfo sdkLicenseInfo, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback) {
    // The register message goes straight to browserController through send, skipping the filters,
    // and runs on the caller's thread; its IOException is swallowed because send has already
    // notified the error callbacks, and the activate attempt follows regardless.
    try {
      send(
          new RegisterMessage(sdkLicenseInfo, userMetadata, jRebelMetadata),
          browserController, null,
          new MessagingErrorCallback[] { registerErrorCallback });
    } catch (IOException e) {
      // ignore
    }

    try {
      // Unlike the register message, this one passes through the filters; if a filter discards it,
      // neither the global nor the activate error callback runs.
      filterAndSend(
          new ActivateMessage(sdkLicenseInfo, userMetadata, jRebelMetadata, preferences, stats),
          segmentIOBackend, null,
          new MessagingErrorCallback[] { activateErrorCallback });
    } catch (IOException e) {
      // ignore
    }
  }

  @Override
  public void sendReloadMessage() {
    final long now = System.currentTimeMillis();

    // Calls inside the window are dropped, not queued; the deadline moves before the send is
    // queued, so it advances even when the send later fails or is filtered.
    if (now < nextReloadEventAllowedAt) {
      return;
    }

    nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;

    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new ReloadMessage(
            licenceInfoProvider.getLicenceInfo(),
            preferences, userMetadata, jRebelMetadata,
            stats);
      }
    });
  }


  @Override
  public void sendConfiguredMessage(final boolean isDirectoryMonitored) {
    // No throttle; the first call ever stores CONFIGURED_FIRST_TIME and every later message reuses
    // that stored time.
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new ConfiguredMessage(
            licenceInfoProvider.getLicenceInfo(),
            getFirstTime(CONFIGURED_FIRST_TIME),
            isDirectoryMonitored,
            userMetadata,
            jRebelMetadata,
            stats);
      }
    });
  }


  @Override
  public void sendStartupMessage() {
    // Only sent once per JVM.
    if (startupMessageSent) {
      return;
    }
    // Set before the message is queued, so a failed or filtered startup message is not retried in
    // this JVM.
    startupMessageSent = true;

    // The new count is the stored count plus one, e.g. stored "4" gives 5; a missing key counts as
    // 0, and a non-numeric stored value makes Long.valueOf throw here.
    final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));

    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new StartupMessage(
              licenceInfoProvider.getLicenceInfo(),
              getFirstTime(STARTUP_FIRST_TIME),
              count,
              userMetadata,
              jRebelMetadata,
              stats);
      }
    }, new MessagingCallback() {
        // Persisted only after a successful send, so after a failure the next JVM computes the
        // same count again.
        public void callback(ReportMessage message) {
          preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
        }
    });
  }


  @Override
  public void sendStatsMessage() {
    final long now = System.currentTimeMillis();

    if (now < nextStatsCheckAllowedAt) {
      return;
    }
    nextStatsCheckAllowedAt = now + MIN_STATS_INTERVAL;

    // In testing mode lastDate is always null, so only the latest daily is sent and no date is
    // stored.
    final String lastDate = !IS_TESTING_METRICS ? preferences.get(LAST_STATS_DATE_KEY) : null;

    final LinkedList<StatsMessageBuilder> messages = createStatsMessages(lastDate, System.currentTimeMillis());

    if (messages.isEmpty()) {
      return;
    }

    /*
     * Without a previous send date, only the latest daily message is sent.
     */
    if (lastDate == null && messages.size() > 1) {
      StatsMessageBuilder builder = messages.getLast();
      messages.clear();
      messages.add(builder);
    }

    // Each daily is queued as its own task; each success overwrites LAST_STATS_DATE_KEY with that
    // daily's date and lets DebuggerUtil and RemoteStatsUtil drop the values they reported.
    for (final StatsMessageBuilder builder : messages) {
      sendAsync(builder, new MessagingCallback() {
          public void callback(ReportMessage message) {
            if (!IS_TESTING_METRICS) {
              preferences.put(LAST_STATS_DATE_KEY, builder.getDaily().getDate());
            }
            DebuggerUtil.notifyStatsSentSuccessfully(preferences);
            RemoteStatsUtil.notifyStatsSentSuccessfully(preferences);
          }
      });
    }
  }

  /**
   * Makes one lazy builder per Daily returned for the range, in the order stats returns them;
   * containers, redeploy count and stored startup count are read once here and shared by every
   * builder, while licence info is fetched when each message is built. No dailies gives an empty
   * list.
   */
  private LinkedList<StatsMessageBuilder> createStatsMessages(String firstDate, long untilDate) {
    final List<Daily> dailies = stats.getDailyStatistics(firstDate, untilDate);

    final LinkedList<StatsMessageBuilder> builders = new LinkedList<StatsMessageBuilder>();

    if (dailies.isEmpty()) {
      return builders;
    }

    final String[][] usedContainers = stats.getUsedContainers();
    final long deployCount = stats.getTotalRedeployCount();
    final long startupCount = Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));

    for (final Daily daily : dailies) {
      builders.add(new StatsMessageBuilder() {
        public Daily getDaily() {
          return daily;
        }

        public ReportMessage build() {
          return new StatsMessage(
            licenceInfoProvider.getLicenceInfo(),
            daily,
            usedContainers,
            deployCount,
            startupCount,
            userMetadata,
            jRebelMetadata,
            preferences,
            stats);
        }
      });
    }

    return builders;
  }

  @Override
  public ReportMessage createStatsMessage() {
    return createStatsMessage(System.currentTimeMillis());
  }

  /**
   * Builds but does not send the message for the latest daily after the stored date, leaving
   * LAST_STATS_DATE_KEY unchanged; with no dailies it returns an anonymous StatisticsMessage
   * subclass named "stats" with no Daily.
   */
  @Override
  public ReportMessage createStatsMessage(long untilDate) {
    String fromDate = preferences.get(LAST_STATS_DATE_KEY);

    LinkedList<StatsMessageBuilder> builders = createStatsMessages(fromDate, untilDate);

    if (!builders.isEmpty()) {
      return builders.getLast().build();
    }

    return new StatisticsMessage("stats", MessageType.Stats, licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata, stats) {};
  }


  @Override
  public void sendMulticastMessage() {
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new MulticastMessage(
            licenceInfoProvider.getLicenceInfo(),
            userMetadata,
            jRebelMetadata,
            stats);
      }
    });
  }


  public void sendCloudRemoteStatsMessage(final CloudRemoteStatsMessage message, MessagingCallback... messagingCallbacks) {
    // Identify-only messages are limited by the shared in-memory deadline to one per interval;
    // full stats messages are limited to one per UTC day through the stored date.
    if (message.isIdentifyOnly()) {
      final long now = System.currentTimeMillis();

      if (now < nextCloudRemoteMsgCheckAllowedAt) {
        return;
      }
      nextCloudRemoteMsgCheckAllowedAt = now + MIN_CLOUDREMOTE_STATS_INTERVAL;

      sendAsync(new MessageBuilder() {
        public ReportMessage build() {
          return message;
        }
      }, messagingCallbacks);
    }
    else {
      // Formatted in UTC so the day boundary does not depend on the local time zone; yyyy-MM-dd
      // strings sort in the same order as their dates, which the string comparison below relies
      // on.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      final String today = sdf.format(new Date());
      String lastDate = preferences.get(LAST_CLOUD_REMOTE_STATS_DATE_KEY);

      // Same day. No need to submit stats yet, until next UTC day.
      // Suits ISO 8601 date time format as well.
      if (lastDate != null && today.compareTo(lastDate) <= 0) {
        return;
      }

      // The date-recording callback goes first, before the caller's callbacks, and runs only on
      // success, so after a failure the next call on the same day tries again.
      MessagingCallback[] allCallbacks = new MessagingCallback[messagingCallbacks.length + 1];
      allCallbacks[0] = new MessagingCallback() {
        public void callback(ReportMessage message) {
          preferences.put(LAST_CLOUD_REMOTE_STATS_DATE_KEY, today);
        }
      };
      System.arraycopy(messagingCallbacks, 0, allCallbacks, 1, messagingCallbacks.length);
      sendAsync(new MessageBuilder() {
        public ReportMessage build() {
          return message;
        }
      }, allCallbacks);
    }
  }


  /**
   * Every asynchronous message goes to segmentIOBackend with only the global error callbacks.
   */
  private void sendAsync(final MessageBuilder messageBuilder, final MessagingCallback... callbacks) {
    executor.add(new DelayedRunnable(messageDelay) {
      public void run() {
        try {
          filterAndSend(messageBuilder.build(), segmentIOBackend, callbacks, null);
        } catch (IOException e) {
          // error callbacks have already been notified
        }
      }
    });
  }

  /**
   * The first filter that returns true ends the send silently: no callbacks run, so state kept by
   * success callbacks, such as the startup count and last dates, stays unchanged.
   */
  private void filterAndSend(final ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) throws IOException {
    for (MetricsFilter filter : filters) {
      if (filter.shouldDiscardMessage(message)) {
        return;
      }
    }

    send(message, backend, callbacks, errorCallbacks);
  }

  /**
   * Global callbacks run before per-call ones. Success callbacks sit inside the try, so one that
   * throws is reported to the error callbacks as a failure even though the backend took the
   * message. Only IOException is rethrown; other exceptions end here once the error callbacks have
   * run.
   */
  private void send(final ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) throws IOException {
    try {
      backend.sendMessage(message);

      for (MessagingCallback callback : globalSuccessCallbacks) {
        callback.callback(message);
      }
      if (callbacks != null) {
        for (MessagingCallback callback : callbacks) {
          callback.callback(message);
        }
      }
    } catch (Exception e) {
      for (MessagingErrorCallback callback : globalErrorCallbacks) {
        callback.callback(message, e);
      }
      if (errorCallbacks != null) {
        for (MessagingErrorCallback callback : errorCallbacks) {
          callback.callback(message, e);
        }
      }
      if (e instanceof IOException) {
        throw (IOException) e;
      }
    }
  }

  /**
   * No throttle: each call queues one task.
   */
  public void sendConnectivityMessage(final boolean isOffline) {
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new ConnectivityMessage(
              licenceInfoProvider.getLicenceInfo(),
              isOffline,
              userMetadata,
              jRebelMetadata,
              stats);
      }
    });
  }

  /**
   * On the first call for a key it stores and returns the current time; later calls, including in
   * later JVMs, get the stored value back.
   */
  private long getFirstTime(String key) {
    String first = preferences.get(key);
    long time;

    if (first == null) {
      time = System.currentTimeMillis();
      preferences.put(key, Long.toString(time));
    } else {
      time = Long.valueOf(first);
    }

    return time;
  }


  /**
   * Counterpart to the constructor, which started the executor.
   */
  public void shutdown() {
    executor.stop();
  }
}
