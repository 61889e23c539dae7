/*
 * Maps each Logback logger context to a LogbackReloader built from its ContextInitializer. Entries
 * are added when an initializer is constructed and read when a logger asks for a reload. Keys are
 * weak, and all map access is synchronized on the map.
 */
package org.zeroturnaround.jrebel.integration.logback;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LogbackUtil {

  private static final Map reloaders = new WeakHashMap();
  private static Logger LOG = LoggerFactory.getInstance().productPrefix("LOGBack");

  public static void rememberContextInitializer(Object contextInitializerInstance, Object loggerContext) throws Exception {
    try {
      synchronized (reloaders) {
        LogbackReloader instance = new LogbackReloader(contextInitializerInstance);
        // A second initializer for the same context replaces the earlier reloader.
        reloaders.put(loggerContext, instance);
      }
    } catch (Exception e) {
      LOG.errorTrace(e);
    }
  }

  public static void reinitializeContext(Object loggerContext) throws Exception {
    try {
      LogbackReloader instance = null;
      synchronized (reloaders) {
        instance = (LogbackReloader) reloaders.get(loggerContext);
      }

      // Unknown contexts and reloaders marked invalid are skipped, and the reload runs outside the
      // lock.
      if (instance != null && !instance.invalid) {
        instance.doContextReinitialize();
      }
    } catch (Exception e) {
      LOG.error(e);
    }
  }
}
