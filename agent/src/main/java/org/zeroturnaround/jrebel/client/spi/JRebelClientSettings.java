package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class JRebelClientSettings {

  public static final String PROPERTY_REBEL_ENV_IDE = "rebel.env.ide";
  public static final String PROPERTY_REBEL_ENV_IDE_PRODUCT = "rebel.env.ide.product";
  public static final String PROPERTY_REBEL_ENV_IDE_VERSION = "rebel.env.ide.version";
  public static final String PROPERTY_REBEL_VERSION = "rebel.version";
  public static final String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";

  /**
   * Preference name for saving the timestamp (long) when was first time jrebel installed.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";

  /**
   * Sets property that defines first time the JRebel installation is made by timestamp.
   */
  public static void setFirstInstallTimestamp() {
    // Written through the licensing preferences, while getFirstInstallTimestamp reads through
    // PreferencesWrapper; the two agree only if both address the same store.
    final Preferences preferences = JRebelLicensingCLI.getPreferences();
    String timestamp = preferences.get(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP);
    // Keeps the first recorded time; only a missing, empty or whitespace-only value is replaced.
    if (StringUtils.isBlank(timestamp)) {
      // Stored as a decimal string of epoch milliseconds so it reads back as a long.
      timestamp = String.valueOf(System.currentTimeMillis());
      preferences.put(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, timestamp);
    }
  }

  /**
   * <p>Returns the timestamp when the first install of JRebel was made or 0 if the timestamp is not defined.</p>
   *
   * @return timestamp of the first JRebel install, or 0 if it is not yet defined.
   */
  public static Long getFirstInstallTimestamp() {
    // The 0L default covers the key being absent, giving the documented 0.
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L).getValue();
  }

  /**
   * Override the method if plugin should apply proxy settings from IDE for licensing request.
   *
   * @return true by default
   */
  public boolean isUsingNetworkProxyForLicensing() {
    return true;
  }

  public enum Product {
    ECLIPSE,
    INTELLIJ,
    NETBEANS,
    JDEVELOPER
  }

  @Nullable
  public ProxySettings getProxySettings(@NotNull URL url) {
    // Null means no proxy for this URL; IDE-specific subclasses override this.
    return null;
  }

  /**
   * May return some property defined in JRebelClientSettings.PROPERTY_* constant set.
   * Properties must be set in IDE-specific implementations.
   *
   * @param key is the name of property
   * @return the requested property or null
   * @see #PROPERTY_REBEL_ENV_IDE
   * @see #PROPERTY_REBEL_ENV_IDE_PRODUCT
   * @see #PROPERTY_REBEL_ENV_IDE_VERSION
   */
  public String getProperty(String key) {
    // The base class returns null for every key; only subclasses supply values.
    return null;
  }

  /**
   * By default LEGACY is used unless IDE provide implementation of properties
   */
  public CoreType getCoreType() {
    return CoreType.LEGACY;
  }

  @Nullable
  public Product getProduct() {
    // Null when no specific IDE product is reported.
    return null;
  }
}
