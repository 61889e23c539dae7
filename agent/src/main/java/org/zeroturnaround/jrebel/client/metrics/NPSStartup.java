/*
 * Gates and schedules the survey notification and keeps the persisted counters that decide
 * eligibility. init runs once, after the Watcher is initialized, and registers a one-shot license
 * listener. The first status, already known or delivered later, removes that listener and runs
 * initNPS. initNPS needs a valid license active for over 24 hours, or the demo system property,
 * and then asks NPSSender whether the guid is eligible. If it is, the subgroup delay is passed to
 * the NPSShower. Display, close and submit callbacks update the last-show time, the last-close
 * time and the per-period show count read by the next check.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.PrettyPrint;

public final class NPSStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSStartup.class);

  /**
   * Read once when the class loads; it selects the staging endpoint in NPSSender.report.
   */
  private static final boolean usingTestStorage = RebelConf.useTestStorage();

  private static Watcher.Listener listener;

  private static NPSShower shower;

  private static boolean initialized = false;

  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();

  /**
   * Shared with NPSSender, so replacing this clock changes every time calculation in both classes.
   */
  protected static Clock CLOCK = new SystemClock();

  /**
   * When the user submitted the survey or stopped responding to it;
   * used to prevent repeated survey notifications.
   **/
  private static final LongPreference PREF_LAST_CLOSE_TIME = prefs.getLongPref("ide.nps.last-close-time", 0l);

  /**
   * When the notification was last shown.
   */
  private static final LongPreference PREF_LAST_SHOW_TIME = prefs.getLongPref("ide.nps.last-show-time", 0l);

  /**
   * How many times the NPS notification was shown. If X times in a row, do not show for a long time.
   */
  private static final IntegerPreference PREF_SHOW_COUNT = prefs.getIntegerPref("ide.nps.show-count", 0);

  /**
   * The current period for which the show count is counted. If period changes, the count is reset.
   */
  private static final LongPreference PREF_SHOW_COUNT_PERIOD = prefs.getLongPref("ide.nps.show-count-period", 0l);

  /**
   * A second call returns early, so the shower from the first call is kept even if a different one
   * is passed.
   */
  public static synchronized void init(final NPSShower shower) {

    if (!Watcher.isInitialized()) {
      throw new IllegalStateException("Watcher is not yet initialized");
    }

    if (initialized) {
      log.debug("already initialized");
      return;
    }
    else {
      log.trace("init - using test storage: {}", usingTestStorage);
      NPSStartup.shower = shower;
      initialized = true;
      listener = new Watcher.Listener() {
        @Override
        public void licenseStatusChanged(LicensingStatus status) {
          log.debug("licenseStatusChanged() " + status);
          onLicenseStatusChanged(status);
        }
      };
      Watcher.listenForLicenseChange(listener);

      // If the license status was detected before our initialization,
      // then we won't get licenseStatusChanged() notification.
      LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
      // The replay and a live notification cannot both run initNPS, because onLicenseStatusChanged
      // acts only while listener is non-null and then clears it.
      if (lastKnownStatus != null) {
        listener.licenseStatusChanged(lastKnownStatus);
      }
    }
  }

  public static synchronized void onNotificationDisplayed() {
    log.debug("onNotificationDisplayed");

    // This lifetime display counter is never reset, unlike PREF_SHOW_COUNT.
    prefs.getIntegerPref("nps.showing-count", 0).increment();
    prefs.getBooleanPref("nps.notification.shown", false).setValue(true);

    // Reset happens before incrementing, so the first show in a new half-year counts as 1. For
    // example, a count of 2 from January shown in July becomes 0 and then 1, with the period saved
    // as Jul 1.
    resetShowCountIfNotForCurrentPeriod();
    incrementShowCount();

    PREF_LAST_SHOW_TIME.setValue(CLOCK.currentTimeMillis());

    log.debug("show_count {}", PREF_SHOW_COUNT.getValue());
  }

  private static void resetShowCountIfNotForCurrentPeriod() {
    long now = CLOCK.currentTimeMillis();
    if (PREF_SHOW_COUNT_PERIOD.getValue() != NPSSender.getCurrentPeriodStart(now)) {
      PREF_SHOW_COUNT.setValue(0);
    }
  }

  private static void saveShowCountPeriod() {
    PREF_SHOW_COUNT_PERIOD.setValue(NPSSender.getCurrentPeriodStart(CLOCK.currentTimeMillis()));
  }

  private static void incrementShowCount() {
    PREF_SHOW_COUNT.increment();
    saveShowCountPeriod();
  }

  public static synchronized void onNotificationClosed() {
    int count = PREF_SHOW_COUNT.getValue();
    log.debug("onNotificationClosed. show_count {}", count);

    // After two or more shows in the period without a submit, closing records the close time,
    // which shouldShowForGuid treats like a submit and blocks for over 180 days. With a count of 1
    // nothing changes.
    if (count >= 2) {
      PREF_LAST_CLOSE_TIME.setValue(CLOCK.currentTimeMillis());
      PREF_SHOW_COUNT.setValue(0);
      log.debug("user doesn't respond, stop showing for 6 months");
      return;
    }

    // ignoring just means to do nothing
  }

  /**
   * Runs initNPS at most once per init, then drops the listener.
   */
  private static synchronized void onLicenseStatusChanged(LicensingStatus status) {
    if (listener != null) {
      Watcher.removeLicenseChangeListener(listener);
      initNPS(status);
      listener = null;
    }
  }

  /**
   * True only when the rebel.nps.reschedule system property equals "true", ignoring case.
   */
  private static boolean isDemoFlag() {
    return Boolean.getBoolean("rebel.nps.reschedule");
  }

  protected static boolean initNPS(LicensingStatus status) {
    // The demo flag short-circuits all license checks, even a null status. Otherwise
    // timeFromActivation may record the first activation time as a side effect.
    if (isDemoFlag() || (status != null && status.isValid() && NPSSender.timeFromActivation(status) > TimeAmount.hours(24).toMilliseconds())) {
      return rescheduleShowing();
    }
    else {
      log.debug("not showing NPS because of license: " + status);
      return false;
    }
  }

  private static boolean rescheduleShowing() {
    String guid;
    log.debug("rescheduleShowing() ");
    guid = prefs.getStringPref("jr_installation_guid", null).getValue();
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }
    // The demo flag also bypasses the guid eligibility checks and forces a zero delay; otherwise
    // subgroup A waits 10 seconds and B one hour.
    if (isDemoFlag() || NPSSender.shouldShowForGuid(guid, PREF_LAST_CLOSE_TIME.getValue(), PREF_LAST_SHOW_TIME.getValue())) {
      long rescheduleDelay = NPSSender.getRescheduleDelay(NPSSender.getSubGroup(guid));
      if (isDemoFlag()) {
        rescheduleDelay = 0;
      }
      log.debug("scheduled notification after {}ms", rescheduleDelay);
      shower.showNotification(rescheduleDelay);
      return true;
    }
    else {
      // Diagnostic output only; nothing is changed on this path.
      log.debug("time since last show " + PrettyPrint.duration(CLOCK.currentTimeMillis() - PREF_LAST_SHOW_TIME.getValue()));
      log.debug("time since last close " + PrettyPrint.duration(CLOCK.currentTimeMillis() - PREF_LAST_CLOSE_TIME.getValue()));
      log.debug("time since last submit " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getLastSubmitTime()));
      return false;
    }
  }

  private static long getLastSubmitTime() {
    return (Long) prefs.getLongPref("nps.time-submitted", 0l).getValue();
  }

  /**
   * Called from NPSSender.report so that a submitted rating blocks the notification like a
   * non-responding close.
   */
  protected static void onSubmit() {
    PREF_LAST_CLOSE_TIME.setValue(CLOCK.currentTimeMillis());
    PREF_SHOW_COUNT.setValue(0);
  }

  protected static boolean isUsingTestStorage() {
    return usingTestStorage;
  }

  /**
   * Implemented on the IDE side; the delay is in milliseconds.
   */
  public interface NPSShower {
    void showNotification(long delay);
  }
}
