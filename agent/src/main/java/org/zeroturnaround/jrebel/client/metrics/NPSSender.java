/*
 * Decides whether the survey notification may appear for an installation, and submits a rating.
 * Static helpers derive two values from the Base64 installation guid: a day group from 1 to 180
 * and a subgroup A or B. shouldShowForGuid combines the day group with the day of the current
 * half-year period and with the last close and show times. NPSStartup uses these helpers to
 * schedule the notification. An instance, built with the IDE and core types, stores the rating in
 * preferences. It then builds a JSON payload of license identity and filtered usage stats,
 * Base64-encodes it and opens the survey endpoint in the external browser. All times come from
 * NPSStartup.CLOCK.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.MetricsExecutor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.PrettyPrint;

public final class NPSSender {

  /**
   * Subgroup A gets a 10-second reschedule delay and showing time "0"; B gets one hour and "1".
   */
  public static enum SubGroup {
    A, B
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);

  private final IDEType ide;
  private final CoreType core;

  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();

  /**
   * When a valid license was first seen. Used when the license has no valid-from date.
   */
  private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time", 0l);

  public NPSSender(IDEType ide, CoreType core) {
    this.ide = ide;
    this.core = core;
  }

  /**
   * The guid may be null, which puts the user in subgroup B. The Watcher's last status may also be
   * null, in which case no identity or license stats are sent.
   */
  public void report(int rating, int activeRemoteServerCount, String urlInfix) {
    String guid = prefs.getStringPref("jr_installation_guid", null).getValue();
    report(rating, getSubGroup(guid), activeRemoteServerCount, urlInfix, Watcher.getLastLicensingStatus());
  }

  protected void report(int rating, SubGroup subGroup, int activeRemoteServerCount, String urlInfix, LicensingStatus licenseStatus) {
    log.debug("onSubmit()");
    log.debug("rating " + rating);
    log.debug("submitted-time " + MetricsUtil.toMixPanelDateFormat(NPSStartup.CLOCK.currentTimeMillis()));
    log.debug("showingtime " + getShowingTime(subGroup));
    log.debug("showing count " + prefs.getIntegerPref("nps.showing-count", 0).getValue());

    // Sets the last-close time to now and zeroes the show count, so shouldShowForGuid rejects this
    // installation for the next 180 days.
    NPSStartup.onSubmit();

    prefs.getIntegerPref("nps.score", 0).setValue(rating);
    prefs.getStringPref("nps.showing-time", null).setValue(getShowingTime(subGroup));
    // This submit time is read back by NPSStartup only for diagnostic logging.
    prefs.getLongPref("nps.time-submitted", 0L).setValue(NPSStartup.CLOCK.currentTimeMillis());

    String guid = null;
    String email = null;
    // Identity fields are only sent when a license is known; otherwise the zt_user_id and email
    // keys are left out rather than set to null.
    if (licenseStatus != null && licenseStatus.license != null) {
      guid = licenseStatus.license.getGuid();
      email = licenseStatus.license.getEMail();
    }

    JSONObject json = new JSONObject();
    json.put("product", "jrebel");
    // Unix time in seconds, e.g. 1,500,000,000,123 ms becomes 1,500,000,000.
    json.put("last_surveyed", NPSStartup.CLOCK.currentTimeMillis() / 1000);
    json.put("score", rating);
    if (guid != null) {
      json.put("zt_user_id", guid);
    }
    if (email != null) {
      json.put("email", email);
    }
    json.put("properties", getOptionalProperties(licenseStatus, subGroup, activeRemoteServerCount));
    String jsonString = json.toJSONString();
    // getBytes() uses the platform default charset, so non-ASCII values in the payload depend on
    // it.
    String base64String = Base64.encodeBase64String(jsonString.getBytes());

    log.debug("jsonString " + jsonString);
    log.debug("base64 " + base64String);

    String baseUrl;
    if (NPSStartup.isUsingTestStorage()) {
      log.debug("using devel endpoint");
      baseUrl = "https://api-staging.nps-service.example/event/nps/";
    }
    else {
      baseUrl = "https://api.nps-service.example/event/nps/";
    }
    // The +, / and = characters of the Base64 alphabet are percent-encoded so the payload survives
    // as a query value. urlInfix is inserted unencoded between the base URL and the query.
    JRebelClientAdapter.getInstance().openUrlInExternalBrowser(baseUrl + urlInfix + "?payload="
      + base64String.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D"));
  }

  /**
   * License stats are added first, then fixed keys are put over them. The uses-remote key is added
   * only when the count is positive; it is absent rather than false otherwise.
   */
  private Map<String,Object> getOptionalProperties(LicensingStatus licenseStatus, SubGroup subGroup, int activeRemoteServerCount) {

    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

    Map<String, Object> propertiesMap = new HashMap<String, Object>();
    if (licenseStatus != null && licenseStatus.license != null) {
      fillWithStats(propertiesMap, licenseStatus.license);
    }
    propertiesMap.put("customer-age_amount", getCustomerAgeInDays());
    propertiesMap.put("notification-showing-time_amount", getShowingTime(subGroup));
    propertiesMap.put("jrebel-version", settings.getProperty("rebel.version"));
    propertiesMap.put("ide-plugin-version", settings.getProperty("rebel.env.ide.plugin.version"));
    if (activeRemoteServerCount > 0) {
      propertiesMap.put("uses-remote", true);
    }
    return propertiesMap;
  }

  /**
   * Days from the first-install timestamp to now, cast to int; 0 when no install time was
   * recorded.
   */
  private int getCustomerAgeInDays() {
    long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
    if (firstInstall != 0) {
      return (int)TimeAmount.milliseconds(NPSStartup.CLOCK.currentTimeMillis() - firstInstall).toDays();
    }
    else {
      return 0;
    }
  }

  /**
   * Builds a throwaway Metrics instance to reuse its stats message. The executor's start() does
   * nothing, the metadata carries only the IDE and core labels, and the provider returns the given
   * license. From the message properties only whitelisted keys are copied. A non-empty zero-ids
   * list contributes just its first element, under the key zeroid.
   */
  private void fillWithStats(final Map<String, Object> json, @NotNull final Licensing.SDKLicenseInfo license) {
    Preferences preferences = PreferencesWrapper.getInstance().getPrefs();
    MetricsExecutor executor = new MetricsExecutor(0, 0l) {
      @Override
      public void start() {
      }
    };
    UserMetadata userMetadata = new UserMetadata(null, getIDE(), null, null, null);
    JRebelMetadata jRebelMetadata = new JRebelMetadata(getCore(), null, null, null);
    SDKLicenceInfoProvider infoProvider = new SDKLicenceInfoProvider() {
      @Override
      public Licensing.SDKLicenseInfo getLicenceInfo() {
        return license;
      }
    };
    Metrics m = MetricsBuilder.getInstance(preferences, executor, userMetadata, jRebelMetadata, infoProvider,
      MetricsStatisticsProvider.getInstance()).build();
    ReportMessage message = m.createStatsMessage();
    Map<String, Object> properties = message.getProperties();
    for (String key : properties.keySet()) {
      if (include(key)) {
        json.put(key, properties.get(key));
      }
      else if ("zero-ids".equals(key) && properties.get(key) instanceof List) {
        List zeroidList = (List)properties.get(key);
        if (zeroidList.size() > 0) {
          json.put("zeroid", zeroidList.get(0));
        }
      }
    }
  }

  /**
   * Maps the core type to its stats label; any constant not listed yields null.
   */
  private String getCore() {
    switch (core) {
      case LEGACY:
        return "legacy-core";
      case JREBEL6:
        return "jrebel6-core";
    }
    return null;
  }

  /**
   * Maps the IDE type to its stats label; any constant not listed yields null.
   */
  private String getIDE() {
    switch (ide) {
      case ECLIPSE:
        return "eclipse";
      case INTELLIJ:
        return "intellij";
      case NETBEANS:
        return "netbeans";
    }
    return null;
  }

  /**
   * Exact keys from the list, or any key with the frameworks. prefix, e.g. "frameworks.spring"
   * passes while "os-version" does not.
   */
  private static boolean include(String key) {
    List<String> acceptedKeys = Arrays.asList(
      "app-server",
      "ide",
      "jrebel-core",
      "jvm-vendor",
      "jvm-version",
      "license-type",
      "os-name");
    if (acceptedKeys.contains(key)) {
      return true;
    }
    return key.startsWith("frameworks.");
  }

  /**
   * @param guid installation guid.
   * @return false if:
   *  - the guid is missing;
   *  - or the survey was finished within the last 180 days;
   *  - or the notification was shown in the last 2 weeks;
   *  - or the user isn't in the group of users to show the notification to.
   *  Otherwise true.
   */
  public static boolean shouldShowForGuid(String guid, long lastSubmitTime, long lastShowTime) {
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }

    long millis = NPSStartup.CLOCK.currentTimeMillis();
    // The check is inclusive: exactly 180 days since the last close still blocks, 181 passes. A
    // stored 0 means never closed, so the elapsed time is huge and the check passes.
    if (TimeAmount.milliseconds(millis - lastSubmitTime).toDays() <= 180) {
      log.debug("already shown in current period");
      return false;
    }

    // Exclusive: 13 days since the last show blocks, 14 passes.
    if (TimeAmount.milliseconds(millis - lastShowTime).toDays() < 14) {
      log.debug("already shown in last 2 weeks");
      return false;
    }

    boolean ret = inGroup(getDayGroup(guid), getDayInPeriod(millis));
    log.debug("is in NPS group: {}", ret);
    return ret;
  }

  /**
   * @param millis some day
   * @return day in current period (Jan or Jul); the first day of the period is 1.
   */
  public static int getDayInPeriod(long millis) {
    // The day index starts at 1, e.g. Jan 1 at 00:30 gives 0 whole days, so day 1. A half-year has
    // 181 to 184 days, so the result can exceed 180.
    return 1 + (int)TimeAmount.milliseconds(millis - getCurrentPeriodStart(millis)).toDays();
  }

  /**
   * @param millis any moment of current survey period.
   * @return timestamp of date when current period started. Jan 1 or Jul 1.
   */
  protected static long getCurrentPeriodStart(long millis) {
    // Uses the default time zone, so the period boundary is local midnight. Months before July map
    // to Jan 1 and July onward to Jul 1, e.g. Mar 15 gives Jan 1 00:00:00.000.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    int currentMonth = cal.get(Calendar.MONTH);
    if (currentMonth >= Calendar.JULY) {
      cal.set(Calendar.MONTH, Calendar.JULY);
    }
    else {
      cal.set(Calendar.MONTH, Calendar.JANUARY);
    }
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    return cal.getTimeInMillis();
  }

  /**
   * @param guid installation guid
   * @return group day in range 1, 180. The notification may be shown during the 30 days starting from this day.
   */
  public static int getDayGroup(String guid) {
    // Reads the first 4 decoded bytes as a big-endian int. i % 180 lies in -179..179, so abs plus
    // 1 gives 1..180, e.g. i = -361 gives -1, then 1, then 2. Fewer than 4 decoded bytes throws
    // BufferUnderflowException.
    byte[] bytes = Base64.decodeBase64(guid.getBytes());
    int i = ByteBuffer.wrap(bytes).getInt();
    return Math.abs(i % 180) + 1;
  }

  /**
   * @param guid installation guid
   * A group: the first decoded byte of the guid is even.
   * B group: the other guids, or a missing guid.
   * @return sub group, where current user placed: A or B.
   */
  public static SubGroup getSubGroup(String guid) {
    if (guid == null) {
      log.debug("guid is null. SubGroup B");
      return SubGroup.B;
    }
    byte[] bytes = Base64.decodeBase64(guid.getBytes());
    // Needs at least 2 decoded bytes. Java's % keeps the sign, so a negative even byte such as -4
    // gives 0 and is A, while -3 gives -1 and is B.
    if (bytes.length > 1 && bytes[0] % 2 == 0) {
      log.debug("SubGroup A");
      return SubGroup.A;
    }
    else {
      log.debug("SubGroup B");
      return SubGroup.B;
    }
  }

  /**
   * True for a 30-day window starting at myDay, wrapping past day 180 to the start of the next
   * period. For example, myDay 10 accepts days 10 to 39. myDay 170 accepts day 5 (185 < 200) but
   * not day 20 (200 < 200 is false).
   */
  protected static boolean inGroup(int myDay, int currentDay) {
    log.debug("inGroup myDay={}, currentDay={}", myDay, currentDay);

    if (currentDay >= myDay && currentDay < myDay + 30) {
      return true;
    }
    else if (currentDay < myDay) {
      return (currentDay + 180) < (myDay + 30);
    }
    else { // currentDay >= myDay + 30
      return false;
    }
  }

  /**
   * @param subGroup A or B
   * @return UI value to show in notification.
   */
  public static String getShowingTime(SubGroup subGroup) {
    // The returned value is also stored in preferences and sent as a survey property.
    switch (subGroup) {
      case A: return "0";
      case B: return "1";
    }
    return null;
  }

  /**
   * Returns 10,000 ms for A and 3,600,000 ms for B; -1 would only come from a constant other than
   * A or B.
   */
  public static long getRescheduleDelay(SubGroup subgroup) {
    TimeAmount delay = null;
    switch (subgroup) {
      case A: {
        delay = TimeAmount.seconds(10);
        break;
      }
      case B: {
        delay = TimeAmount.hours(1);
        break;
      }
      default: {
        break;
      }
    }
    if (delay != null) {
      return delay.toMilliseconds();
    }
    else {
      return -1;
    }
  }

  /**
   * @param status current status
   * @return time in ms since activation of license
   */
  public static long timeFromActivation(LicensingStatus status) {
    // The license valid-from date is preferred when it is positive. status must not be null,
    // because it is dereferenced here and in the fallback.
    if (status.license != null && status.license.getValidFrom() != null) {
      long ms = status.license.getValidFrom().getTimeInMillis();
      if (ms > 0) {
        long timePassed = NPSStartup.CLOCK.currentTimeMillis() - ms;
        log.debug("time since license validfrom {}", PrettyPrint.duration(timePassed));
        return timePassed;
      }
    }
    log.debug("cannot get activation time from license");

    long firstActivation = PREF_FIRST_ACTIVATION_TIME.getValue();
    log.debug("{} {}", PREF_FIRST_ACTIVATION_TIME, firstActivation);
    // With nothing stored, a valid status records now as the first activation and returns 0. As a
    // result the 24-hour check in NPSStartup fails on that first sighting.
    if (firstActivation == 0) {
      if (status.isValid()) {
        saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
      }
      return 0;
    }
    else {
      long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
      log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
      return timePassed;
    }
  }

  /**
   * Does nothing if value is already stored
   */
  public static void saveFirstActivationTime(long timestamp) {
    // Checks presence rather than comparing with 0, so an existing stored value is never
    // overwritten.
    if (!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
      PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
    }
  }
}
