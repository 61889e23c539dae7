/*
 * Minimal client adapter that installs itself as the shared JRebelClientAdapter instance. It holds
 * trial data that callers set, logs to standard output, returns false for opening browser URLs and
 * throws on configuration saving.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.util.Calendar;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.logger.SystemOutLogger;

public class SimpleJRebelClientAdapter extends JRebelClientAdapter {

  private static final Log sysoutLogger = new SystemOutLogger(false);
  /**
   * Null until setTrialFootprint is called, so hasTrialFootstep reports unknown until then.
   */
  private Boolean trialFootprint;
  private Calendar trialUntil;

  public static void init() {
    instance = new SimpleJRebelClientAdapter();
  }

  public static SimpleJRebelClientAdapter initIfMissing() {
    // Replaces a null or different adapter, but keeps an existing instance of this class along
    // with its trial fields.
    if(!(instance instanceof SimpleJRebelClientAdapter)) {
      init();
    }
    return (SimpleJRebelClientAdapter)instance;
  }

  public void asyncSaveConfiguration(JRebelConfiguration config) {
    // Configuration saving always fails with this adapter.
    throw new UnsupportedOperationException();
  }

  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings();
  }

  public Boolean hasTrialFootstep() {
    return trialFootprint;
  }

  public void setTrialFootprint(boolean value) {
    this.trialFootprint = value;
  }

  public Calendar getTrialUntil() {
    return trialUntil;
  }

  public void setTrialUntil(Calendar value) {
    this.trialUntil = value;
  }

  @Override
  public Log getLogger(Class<?> klass) {
    return sysoutLogger;
  }

  @Override
  public boolean openUrlInExternalBrowser(String urlString) {
    return false;
  }

}
