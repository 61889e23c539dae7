/*
 * Builds the key/value payload for report messages that carry license, environment and usage
 * statistics. loadValues starts a fresh ValueCollection and runs fillValues, which subclasses
 * extend by calling super first and then adding their own keys. addValue and addTrackOnlyValue
 * write into that collection, so they may only be called while loadValues is running fillValues.
 * The base fill records license identity, JVM and OS properties, either the remoting or the
 * IDE/standalone context, license-source-specific fields, and finally redeploy figures derived
 * from the MetricsStatistics given at construction.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Abstract class for report messages that contain statistics data.
 */
public abstract class StatisticsMessage extends ReportMessage {
  
  /**
   * Shared with subclasses, which pass it on to their own helpers as well as to
   * addStatisticsValues here.
   */
  protected final MetricsStatistics statistics;
  
  /**
   * Constructor for the stats message
   *
   * @param name The name of the message
   * @param type Typified collection of properties in our API that denotes how said message should be communicated
   * @param info Information related to the underlying license, extracted from the existing license.
   * @param userMetadata user-specific metadata
   * @param jRebelMetadata info related to the agent(this ourselves)
   * @param metricStats statistics gathered regarding the application.
   */
  public StatisticsMessage(String name, MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics metricStats) {
    super(name, type, info, userMetadata, jRebelMetadata);
    this.statistics = metricStats;
  }

  /**
   * Collection being filled; it is replaced on every loadValues call, so each call starts from
   * empty and earlier results are not touched.
   */
  private ValueCollection values;

  /**
   * The returned object is the same one the add methods write to during fillValues.
   */
  protected ValueCollection loadValues() {
    values = new ValueCollection();
    fillValues();
    return values;
  }

  protected void addValue(String key, Object value) {
    values.add(key, value);
  }

  /**
   * Routes to ValueCollection.addTrackOnly; how that differs from add is decided by
   * ValueCollection.
   */
  protected void addTrackOnlyValue(String key, Object value) {
    values.addTrackOnly(key, value);
  }

  /**
   * Overrides must call super.fillValues() so these base keys are still added.
   */
  protected void fillValues() {
    addValue("guid", info.getGuid());
    // Email, order id and seat count are sent only when an email exists, and order-id additionally
    // needs a non-null order id.
    if (info.getEMail() != null) {
      addValue("email", info.getEMail());
      if (info.getOrderId() != null) {
        addValue("order-id", info.getOrderId());
      }
      // The value is either the string "unlimited" or a boxed Integer, so its type depends on the
      // license.
      addValue("seat-count", info.areSeatsUnlimited() ? "unlimited" : Integer.valueOf(info.getNumberOfSeats()));
    }
    // Names are sent only as a pair; if either one is blank, neither is added.
    if (!isBlank(info.getFirstName())  && !isBlank(info.getLastName())) {
      addValue("$first_name", info.getFirstName());
      addValue("$last_name", info.getLastName());
    }
    addValue("license-source", info.getSourceAsString());
    if (isEval() && info.getActivationTimestamp() != null) {
      addValue("activated", info.getActivationTimestamp());
    }
    if (!isBlank(info.getZeroIds())) {
      addValue("zero-ids", info.getZeroIds());
    }
    addValue("jrebel-core", jRebelMetadata.core);
    addValue("jrebel-version", jRebelMetadata.version);
    // These are read from system properties at fill time, not cached.
    addValue("jvm-version", System.getProperty("java.version"));
    addValue("jvm-vendor", System.getProperty("java.vendor"));
    addValue("os-name", System.getProperty("os.name"));
    addValue("user-name", userMetadata.rebelUser);
    addValue("license-remoting", info.isLicenseSourceRemoting());
    // Remoting takes the IDE name from the license info and tags PaaS and VM details. Otherwise
    // IDE data comes from userMetadata, and startup-mode is "standalone" when no IDE name is set,
    // else "ide".
    if(info.isLicenseSourceRemoting()) {
      addValue("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));
      addValue("startup-mode", "remoting");
      addPaasProviderValues();
      addValue("remote.docker", VMUtil.runsInDocker());
      addValue("remote.vagrant", VMUtil.isVagrantDetected());
    }
    else {
      addValue("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
      addValue("ide-product", userMetadata.ideProduct);
      addValue("ide-version", userMetadata.ideVersion);
      addValue("ide-plugin-version", userMetadata.idePluginVersion);
      if(isBlank(userMetadata.ide)) {
        addValue("startup-mode", "standalone");
      } else {
        addValue("startup-mode", "ide");
      }
    }
    if (info.getLicenseSource() == 1) {
      // if MyJRebel send back an ID and a name
      addValue("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
      addValue("myjrebel-full-name", info.getLicenseeName());
    }
    else {
      // A null expiry is sent as "perpetual"; otherwise the calendar's millis are formatted in
      // UTC, so epoch 0 gives "1970-01-01T00:00:00".
      addValue("valid-until", String.valueOf((info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis()))));
      addValue("organization", info.getLicenseeOrganization());
    }
    // Only source 3 maps token type 0 to FLOATING and 1 to MANAGED; any other token type, and
    // every other source, falls back to getTypeAsString.
    if (info.getLicenseSource() == 3) {
      if (info.getLsTokenType() == 0) {
        addValue("license-type", "FLOATING");
      }
      else if (info.getLsTokenType() == 1) {
        addValue("license-type", "MANAGED");
      }
      else {
        addValue("license-type", info.getTypeAsString());
      }
      if (!isBlank(info.getLicenseServerVersion())) {
        addValue("license-server-version", info.getLicenseServerVersion());
      }
      if (!isBlank(info.getLicenseServerGuid())) {
        addValue("license-server-guid", info.getLicenseServerGuid());
      }
      addValue("license-server.offline-seat", info.isOfflineLease());
    }
    else {
      addValue("license-type", info.getTypeAsString());
    }
    // Sources 1 and 3 never send uid; the others send it, with a null uid reported as "UNKNOWN".
    if (info.getLicenseSource() != 3 && info.getLicenseSource() != 1) {
      addValue("uid", (info.getUid() != null ? info.getUid() : "UNKNOWN"));
    }
    // Runs last, so the statistics keys follow all license and environment keys.
    addStatisticsValues(statistics);
  }

  /**
   * Every numeric value is converted to a string before it is added.
   */
  private void addStatisticsValues(MetricsStatistics stats) {
    addValue("history-length-in-days", String.valueOf(stats.getHistoryLengthInDays()));
    addValue("redeploy-duration-seconds", String.valueOf(stats.getRedeployLengthInSeconds()));
    // The redeploy count times the seconds per redeploy, divided by 3600f, gives hours. For
    // example, 120 redeploys at 90 s give 10800 / 3600 = "3.0".
    addValue("hoursSavedLast30Days", String.valueOf((stats.getRedeployCountLast30Days() * stats.getRedeployLengthInSeconds()) / 3600f));
    addValue("hoursSavedLast365Days", String.valueOf((stats.getRedeployCountLast365Days() * stats.getRedeployLengthInSeconds()) / 3600f));
    addValue("redeploy-count-last-30-days", String.valueOf(stats.getRedeployCountLast30Days()));
    addValue("redeploy-count-last-365-days", String.valueOf(stats.getRedeployCountLast365Days()));
    long lastRedeployTime = stats.getLastRedeployTime();
    // A non-positive time means no redeploy is recorded, so the key is left out.
    if(lastRedeployTime > 0) {
      addValue("reload.latest-time", toUtcTimeString(lastRedeployTime));  
    }
    String[][] usedContainers = stats.getUsedContainers();
    // Only the first container row is reported, with element 0 as the name and element 1 as the
    // version.
    if(usedContainers.length > 0) {
      addValue("app-server", usedContainers[0][0]);
      addValue("app-server-version", usedContainers[0][1]);
    }
  }

  /**
   * Formats the given epoch milliseconds as a UTC date-time string.
   */
  public static String toUtcTimeString(long timeIntMsec) {
    // A new formatter is created on each call, so no formatter state is shared. The pattern
    // carries no zone suffix, even though the output is UTC.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeIntMsec);
  }

  /**
   * Adds at most one PaaS flag, chosen by the prefix of rebel.cloud.platform. It adds nothing if
   * the property is unreadable, unset or matches no prefix.
   */
  private void addPaasProviderValues() {
    String platformName = null;
    try {
      platformName = System.getProperty("rebel.cloud.platform");
    }
    catch (SecurityException se) {
      return;
    }
    if (platformName == null) {
      return;
    }
    if (platformName.startsWith("cloudfoundry")) {
      addValue("paas.cloud-foundry", Boolean.TRUE);
    }
    else if (platformName.startsWith("openshift")) {
      addValue("paas.openshift", Boolean.TRUE);
    }
    else if (platformName.startsWith("hana")) {
      addValue("paas.hana-cloud", Boolean.TRUE);
    }
  }
}
