/*
 * Singleton that finds bundles holding both rebel.xml and plugin.xml as local files and records
 * each plugin.xml path with its bundle's symbolic name and modification time. It then polls those
 * files every five seconds on its own thread. scanForRebelEnabledPlugins must run first, because
 * it stores the runtime bundle that getBundleFile and reloadBundle use to load Platform and
 * FileLocator by reflection. When a file's time advances, the bundle is looked up by symbolic name
 * and refreshed through the PackageAdmin service.
 */
package org.zeroturnaround.javarebel.integration.eclipse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * PluginXmlScanner is the singleton, who launches the thread to check which plugins are monitored.
 * Monitored (rebel-enabled) plugins are those, which include the rebel.xml file.
 * <strong>All</strong> plugins are checked for the rebel.xml file. 
 */
public class PluginXmlScanner implements Runnable {
  
  /**
   * Eagerly created single instance, shared by the injected platform code and the polling thread.
   */
  private static final PluginXmlScanner INSTANCE = new PluginXmlScanner();

  /** Map of path to plugin.xml and bundle ID */
  private final Map<String, String> map = new HashMap<String, String>();

  /** Map of path to plugin.xml and timestamp */
  private final Map<String, Long> timestamps = new HashMap<String, Long>();

  /** Scanning state */
  private volatile boolean running = false;

  /** The runtime bundle: Platform and FileLocator are loaded through it, not by the agent's loader */
  private static Bundle runtimeBundle;

  private static final Logger logger = LoggerFactory.getLogger("Eclipse-RCP");

  private PluginXmlScanner() {
  }

  public static PluginXmlScanner getInstance() {
    return INSTANCE;
  }

  /**
   * Registers a plugin.xml path to be monitored for the bundle with the given symbolic name.
   */
  public void registerPlugin(String pluginXmlPath, String bundleId) {
    logger.info("Will monitor bundle " + pluginXmlPath +" with bundle id = " + bundleId);
    map.put(pluginXmlPath, bundleId);
    // The baseline is the time at registration. File.lastModified returns 0 for a missing file, so
    // a file that appears later counts as changed.
    timestamps.put(pluginXmlPath, new File(pluginXmlPath).lastModified());
  }

  public void registerPlugin(Bundle bundle) {
    try {
      // rebel.xml only marks the bundle as monitored, while plugin.xml is the file actually
      // watched. Both must resolve to local files, so a bundle packed as a jar is skipped.
      File rebelXml = getBundleFile(bundle, "rebel.xml");
      if (rebelXml != null) {
        File pluginXml = getBundleFile(bundle, "plugin.xml");
        if (pluginXml != null) {
          logger.info("Monitoring plugin.xml in bundle: " + bundle.getSymbolicName() + ", rebel.xml: " + rebelXml + ", plugin.xml: " + pluginXml);
          registerPlugin(pluginXml.getAbsolutePath(), bundle.getSymbolicName());
        }
      }
    }
    catch (IOException e) {
      logger.error(e);
    }
  }

  /**
   * Initial scan for all plug-ins.
   */
  public void scanForRebelEnabledPlugins(BundleContext context) {
        // Stored before any lookups, because getBundleFile, called through registerPlugin below,
        // loads FileLocator through this bundle.
        runtimeBundle = context.getBundle();
        StopWatch sw = logger.createStopWatch("Eclipse#scanForRebelEnabledPlugins");
        try {
            Bundle[] bundles = context.getBundles();
            for (Bundle bundle : bundles) {
                // Only non-fragment bundles are registered
                if (bundle.getHeaders().get("Fragment-Host") == null) {
                    registerPlugin(bundle);
                }
            }
        } finally {
            // createStopWatch may hand back null, so the stop call is guarded.
            if (sw != null) sw.stop();
        }
    }

    public void run() {
      try {
        while (true) {
          for (Map.Entry<String, String> e : map.entrySet()) {
            String pluginXmlPath = e.getKey();
            long lastMod = new File(pluginXmlPath).lastModified();

            // Only a strictly newer time triggers a reload, for example stored 1000 and read 2000.
            // The stored time is updated first, so the next pass compares 2000 with 2000 and
            // skips, and a failed reload is not repeated for the same edit.
            if (lastMod > timestamps.get(pluginXmlPath)) {
              timestamps.put(pluginXmlPath, lastMod);
              reloadBundle(e.getValue());              
              logger.log("Reloading bundle " +pluginXmlPath);
            }
          }
          Thread.sleep(5 * 1000L);
        }
      } catch (InterruptedException e) {
        // Interruption is the only exit from the loop. Clearing the flag lets start launch a new
        // thread, and the interrupt status is restored for the caller.
        running = false;
        Thread.currentThread().interrupt();
      }
    }

    /**
     * Refreshes the bundle through PackageAdmin after its plugin.xml changed.
     */
    private void reloadBundle(String symbolicName) {
      try {
        // Platform is reached reflectively through the runtime bundle's loader, and any failure in
        // lookup or refresh is logged rather than stopping the polling loop.
        Bundle bundle = (Bundle) runtimeBundle.loadClass("org.eclipse.core.runtime.Platform").getMethod("getBundle", String.class).invoke(null, symbolicName);
        _refresh(bundle.getBundleContext(), bundle);
      } catch (Exception e) {
        logger.errorEcho(e);
      }
    }


  /**
   * Refreshes the packages of the given bundle using the PackageAdmin service.
   */
  public void _refresh(BundleContext context, Bundle bundle) throws Exception {
      // The service is looked up by class name, and a missing service or reference silently skips
      // the refresh.
      ServiceReference packageAdminRef = context.getServiceReference("org.osgi.service.packageadmin.PackageAdmin");
      if (packageAdminRef != null) {
          PackageAdmin packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
          if (packageAdmin != null) {
              try {
                  Bundle[] refresh = new Bundle[] { bundle };
                  packageAdmin.refreshPackages(refresh);
              }
              finally {
                  // Releases the service obtained just above, even when refreshPackages throws.
                  context.ungetService(packageAdminRef);
              }
          }
      }
  }
  
  public void start() {
    logger.log("Starting Plug-in XML scanner...");
    // The volatile flag stops repeated start calls from launching more polling threads while one
    // is running.
    if (!running) {
      running = true;
      new Thread(this, "JRebel plugin.xml scanner").start();
    } else {
      logger.log("... was already running");
    }
  }

  public static File getBundleFile(Bundle bundle, String path) throws IOException {
    Enumeration entries = bundle.getResources(path);
    // Only the first match of the resource path is used.
    if (entries != null && entries.hasMoreElements()) {
        URL localEntry = (URL)entries.nextElement();
    	// A null first element is logged along with the remaining entries, and the bundle is
    	// treated as lacking the file.
    	if (localEntry == null) {
            logger.info("got null resource element for bundle {} and path {}", bundle, path);
      		StringBuilder sb = new StringBuilder();
    	   	while (entries.hasMoreElements()) {
    		  sb.append(entries.nextElement()).append('\n');
    	    }
    	    logger.info("additional entries: {}", sb.toString());
    		return null;
    	}
        try {
            // FileLocator.resolve turns the bundle-internal URL into a platform URL such as file:
            // or jar:.
            URL entry = (URL) runtimeBundle.loadClass("org.eclipse.core.runtime.FileLocator").getMethod("resolve", URL.class).invoke(null, localEntry);
            // Only file: URLs become a File. jar: URLs and any other protocol fall through to a
            // null result.
            if ("file".equals(entry.getProtocol())) {
                return new File(entry.getPath());
            } else if ("jar".equals(entry.getProtocol())) {
            	// files inside jars are not supported
            	return null;
            }
        } catch (Exception e) {
            // Reflection or resolution failures are logged at debug level only, and the method
            // then returns null.
            logger.debug("Cannot get file from bundle: " + bundle.getSymbolicName(), e);
        }
    }
    return null;
  }
  
}
