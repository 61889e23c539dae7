package org.zeroturnaround.javarebel.integration.monitor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * This class lets to manage modifiable configuration resources.
 * Reports which of the configuration resources of a builder got modified.
 */
public class MonitoredResourceManager {

  private static long lastCheck = System.currentTimeMillis();

  private static Map lastCheckPerBuilder = Collections.synchronizedMap(new HashMap());

  private static Map monitoredConfsPerBuilder = Collections.synchronizedMap(new HashMap());

  // This is to keep track of the currently loading reloadable Conf.
  private static final ThreadLocal builderLocal = new ThreadLocal();

  /**
   * beginConf and endConf bracket loading on the current thread, so registerConf without a builder
   * attaches to that conf.
   */
  public static void beginConf(Object conf) {
    builderLocal.set(conf);
  }

  public static void endConf() {
    builderLocal.set(null);
  }

  public static Object getConf() {
    return builderLocal.get();
  }

  public static Set modified(Object builder) {
    Set result = new HashSet();
    // Checks run at most once per second per builder. Calls within 1000 ms of that builder's last
    // check return an empty set and leave timestamps untouched, so changes surface on a later call.
    Long builderCheck = (Long)lastCheckPerBuilder.get(builder);
    long last = builderCheck != null ? builderCheck.longValue() : lastCheck;
    if (System.currentTimeMillis() < last+1000L) return result;
    Map monitoredConfs =
            (Map)monitoredConfsPerBuilder.get(builder);
    if (monitoredConfs != null) {
      // Iterating a copy avoids walking the synchronized map while other threads register.
      List monitors = new ArrayList(monitoredConfs.values());
      for (Iterator i = monitors.iterator(); i.hasNext();) {
        MonitoredResource mr = (MonitoredResource)i.next();
        if (mr.modified()) {
          result.add(mr.toString());
        }
      }
    }
    lastCheckPerBuilder.put(builder, new Long(System.currentTimeMillis()));
    return result;
  }

  /**
   * Hands a directory that the framework scanned (for entities, say) to the conf loading on this
   * thread, when that conf collects scanned directories (has a public addScanned(File)).
   */
  public static void registerScannedDir(java.io.File dir) {
    Object conf = getConf();
    if (conf == null || dir == null) return;
    try {
      conf.getClass().getMethod("addScanned", java.io.File.class).invoke(conf, dir);
    } catch (NoSuchMethodException e) {
      // this conf does not watch scanned directories
    } catch (Exception e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  public static void registerConf(Class c) {
    registerConf(c, getConf());
  }

  public static void registerConf(Class c, Object builder) {
    // Monitors the class file itself, e.g. a.b.C becomes a/b/C.class, resolved by the class's own
    // loader.
    registerConf((c).getClassLoader().getResource(c.getName().replace('.','/')+".class"), builder);
  }

  public static void registerConf(URL u) {
    registerConf(u, getConf());
  }

  public static void registerConf(URL u, Object builder) {
    if (u == null) return;
    Logger log = LoggerFactory.getInstance();
    // Without a builder there is nowhere to attach the monitor, so it is logged and dropped.
    if (builder == null) {
      log.echo("JRebel: Warning! Could not monitor configuration in '" + u + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }
    Map monitoredConfs =
            (Map)monitoredConfsPerBuilder.get(builder);
    if (monitoredConfs == null) {
      monitoredConfs = Collections.synchronizedMap(new HashMap());
      monitoredConfsPerBuilder.put(builder, monitoredConfs);
    }
    // Re-registering a URL replaces its monitor and resets the baseline timestamp; the message is
    // echoed only the first time.
    if (!monitoredConfs.containsKey(u))
      log.echo("JRebel: Monitoring configuration in '" + u + "'.");
    monitoredConfs.put(u, new MonitoredResource(ResourceUtil.asResource(u)));
  }

}
