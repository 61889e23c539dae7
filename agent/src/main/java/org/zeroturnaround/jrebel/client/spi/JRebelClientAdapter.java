package org.zeroturnaround.jrebel.client.spi;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The interface aggregates following services:
 * - saving the JRebel client configuration;
 * - retrieve JRebel client settings from the runtime shell;
 * - provide the logger, trial information and opening of URLs in an external browser.
 */
public abstract class JRebelClientAdapter {

  protected static volatile JRebelClientAdapter instance = null;

  private static final class JRebelSmartWrapper extends JRebelClientAdapter {
    private final Field field;

    private JRebelSmartWrapper() throws Exception {
      this.field = JRebelClientAdapter.class.getDeclaredField("instance");
    }

    private JRebelClientAdapter getCurrentInstance() {
      try {
        // Any reflection failure prints the stack trace and yields null, which every caller treats
        // as "no adapter installed".
        field.setAccessible(true);
        return (JRebelClientAdapter) field.get(null);
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }

    public void asyncSaveConfiguration(JRebelConfiguration config) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      // With no adapter installed the configuration is silently not saved.
      if (theAdapter != null) theAdapter.asyncSaveConfiguration(config);
    }

    public Boolean hasTrialFootstep() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) return theAdapter.hasTrialFootstep();
      return null;
    }

    public Calendar getTrialUntil() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) return theAdapter.getTrialUntil();
      return null;
    }

    public JRebelClientSettings getClientSettings() {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      // Falls back to default settings rather than null, so callers always get an object.
      if (theAdapter != null) return theAdapter.getClientSettings();
      else return new JRebelClientSettings();
    }

    @Override
    public String toString() {
      return JRebelSmartWrapper.class.getName() + "[" + getCurrentInstance() + ']';
    }

    @Override
    public boolean openUrlInExternalBrowser(String urlString) {
      JRebelClientAdapter theAdapter = getCurrentInstance();
      if (theAdapter != null) return theAdapter.openUrlInExternalBrowser(urlString);
      return false;
    }

  }

  /**
   * Grant public read access without guarding lock. The {@link #instance} being unset after being set is not an expected scenario.
   */
  public static JRebelClientAdapter getInstance() {
    try {
      // Reads the volatile field without locking; while it is unset, each call creates a new
      // wrapper.
      return instance == null ? new JRebelSmartWrapper() : instance;
    } catch (Exception ex) {
      throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);
    }
  }

  public abstract void asyncSaveConfiguration(JRebelConfiguration config);

  /**
   * Provides logger adapter
   *
   * @param klass The context class for logger
   * @return implementation of @Log, that will be used as main logger eventually
   */
  public Log getLogger(Class<?> klass) {
    return Log.getInstance(klass);
  }

  /**
   * Creates an exception with the given message; implementations may return their own exception type.
   */
  public Exception newException(final String message) {
    return new Exception(message);
  }

  /**
   * Prepares JRebel client settings.
   *
   * @return specific settings for JRebel client
   */
  public abstract JRebelClientSettings getClientSettings();

  /**
   * @return whether a trial footstep is present, or null if unknown
   */
  public abstract Boolean hasTrialFootstep();

  /**
   * @return the moment the trial is valid until, or null if unknown
   */
  public abstract Calendar getTrialUntil();

  /**
   * Requests implementation to open given URL in external web browser.
   *
   * @param urlString is the URL, that is to be opened
   * @return true if operation is successfully initiated, otherwise false
   */
  public abstract boolean openUrlInExternalBrowser(String urlString);

}
