/*
 * Keeps a count of enabled IDE modules up to date in the licensing preferences. init requires an
 * existing IdeInstance and then schedules one repeating task on a single-thread scheduler, first
 * after 5 minutes and then every 60 minutes. Each run counts the modules through
 * getNumJRebelEnabedModules and stores the count as a string under the projects key.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetrics.class);

  /**
   * One scheduler thread for the class, so every scheduled run executes on the same thread, one
   * after another.
   */
  private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

  public static void init() {
    log.trace("init");

    // Checked only once here, but each run calls IdeInstance.getInstance() again to read the
    // current modules.
    if (IdeInstance.getInstance() == null) {
      throw new IllegalStateException("IdeInstance is not initialized");
    }

    executorService.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        try {
          Preferences preferences = JRebelLicensingCLI.getPreferences();
          String jRebelEnabedModules = getNumJRebelEnabedModules();
          log.trace("jRebelEnabedModules=" + jRebelEnabedModules);
          preferences.put("ide.projects-with-jrebel", jRebelEnabedModules);
        }
        catch (Throwable t) {
          log.trace("got unexpected throwable", t);
        }
      }
    }, 5, 60, TimeUnit.MINUTES);
  }

  /**
   * Counts the modules whose enabled check is true, e.g. 3 modules with 2 enabled gives "2"; an
   * empty list gives "0".
   */
  private static String getNumJRebelEnabedModules() {
    List<IdeModule> ideModules = IdeInstance.getInstance().getModules();
    int jRebelEnabledModules = 0;
    for (IdeModule module : ideModules) {
      if (module.isJRebelEnabled()) {
        jRebelEnabledModules++;
      }
    }
    return String.valueOf(jRebelEnabledModules);
  }
}
