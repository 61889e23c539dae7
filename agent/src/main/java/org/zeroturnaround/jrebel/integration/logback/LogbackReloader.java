package org.zeroturnaround.jrebel.integration.logback;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Re-runs a Logback ContextInitializer when the configuration file it found has changed on disk.
 * Logback is reached by reflection: it lives in the application's loader.
 */
public class LogbackReloader {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("LOGBack");

  private final Object contextInitializer;
  private File configFile;
  private long lastModified;

  /**
   * Set when the configuration is no file that can be watched; the reloader is then skipped.
   */
  boolean invalid;

  public LogbackReloader(Object contextInitializer) {
    this.contextInitializer = contextInitializer;
    try {
      configFile = findConfigFile();
    } catch (Exception e) {
      LOG.error(e);
    }
    if (configFile == null)
      invalid = true;
    else
      lastModified = configFile.lastModified();
  }

  private File findConfigFile() throws Exception {
    Method m = contextInitializer.getClass().getMethod("findURLOfDefaultConfigurationFile", new Class[] { boolean.class });
    URL url = (URL) m.invoke(contextInitializer, new Object[] { Boolean.FALSE });
    return url == null ? null : ResourceUtil.getFileFromURL(url);
  }

  public synchronized void doContextReinitialize() throws Exception {
    long modified = configFile.lastModified();
    if (modified == lastModified)
      return;
    lastModified = modified;
    LOG.echo("Reloading Logback configuration from " + configFile);
    contextInitializer.getClass().getMethod("autoConfig", new Class[0]).invoke(contextInitializer, new Object[0]);
  }
}
