/*
 * Watches the web application's class and resource directories and, on the first request after a
 * change, reconfigures the wrapped Jetty context in place. start registers this listener for the
 * context's requests and resets the file monitor. rawRequest checks the monitor and calls reload,
 * which holds a shared flag during reconfiguring so that registerUrl ignores directories reported
 * during the rebuild. A class-keyed map of initializers is shared by the registration and lookup
 * calls.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.webapp.WebAppContext;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.jetty.servlet.JettyPlugin;

/**
 * Reconfigures the web app context on a request when monitored files have changed
 */
public class JettyReloader implements RequestListener {

  /**
   * The key is static, so isReloading can be queried from code that holds no reloader instance,
   * such as the instrumented Jetty annotation handler.
   */
  private static final String MONITOR_KEY = "JettyReloader.monitor";
  private static final Logger log = LoggerFactory.getLogger(JettyPlugin.LOGGER_PRODUCT_PREFIX);

  private final FileMonitorAdapter fileMonitor = new FileMonitorAdapter();
  private final WebAppContext webAppContext;
  /**
   * Wrapped so that single puts and gets from different threads are synchronized; getInitializers
   * returns a copy of the values, not the live view.
   */
  private final Map initializers = Collections.synchronizedMap(new HashMap());

  public JettyReloader(WebAppContext webAppContext) {
    this.webAppContext = webAppContext;
  }

  public void start() {
    boolean isRebelServletContext = webAppContext.getServletContext() instanceof RebelServletContext;
    boolean isRebelWebAppContext = webAppContext instanceof JrWebAppContext;
    // Only a rebel servlet context inside a JrWebAppContext gets the request listener, since
    // reload casts the context to JrWebAppContext; in any other case no reload is ever triggered,
    // though the monitor is still reset.
    if (isRebelServletContext && isRebelWebAppContext) {
      final RebelServletContext servletContext = (RebelServletContext) webAppContext.getServletContext();
      RequestIntegrationFactory.getInstance().addRequestListener(servletContext, RequestListenerUtil.bindContextClassLoader(this));
    }
    fileMonitor.reset();
  }

  public void stop() {
    RequestIntegrationFactory.getInstance().removeRequestListener(this);
    fileMonitor.destroy();
  }

  public void registerInitializer(Class klass, Object initializer) {
    log.info("Registered initializers: {} -> {}", klass, initializer);
    initializers.put(klass, initializer);
  }

  public void registerUrl(URL url) {
    // While reconfigure runs, URLs reported again by the rebuilt context are skipped, so they are
    // not added to the monitor a second time.
    if (isReloading()) return;
    fileMonitor.addRecursiveDir(url);
    // add mappings
    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    if (rebelSources != null) {
      for (int i = 0; i < rebelSources.length; ++i) {
        fileMonitor.addRecursiveDir(rebelSources[i]);
        log.info("Registering url {}", rebelSources[i]);
      }
    }
  }

  public Object getInitializer(Class klass) {
    return initializers.get(klass);
  }

  public List getInitializers() {
    log.info("Initializers: {}", initializers);
    return new ArrayList(initializers.values());
  }

  public boolean rawRequest(Object request, Object response, Object context) {
    if (fileMonitor.isDirty()) {
      log.info("Reloading {}", webAppContext);
      reload();
    }
    // Always returns false, whether or not a reload ran.
    return false;
  }

  private void reload() {
    try {
      // Mark reloading as active so URL registrations during reconfigure are skipped
      MonitorUtil.enter(MONITOR_KEY);
      // Reconfigure servlet context
      ((JrWebAppContext) webAppContext).reconfigure();
    } finally {
      // Exiting in finally clears the flag even if reconfigure throws; otherwise isReloading would
      // stay true and later URL registrations would be ignored.
      MonitorUtil.exit(MONITOR_KEY);
    }
  }

  public void beforeRequest() { }

  public void requestFinally() { }

  public int priority() {
    return 1000;
  }

  /**
   * True only between the enter and exit calls on MONITOR_KEY in reload.
   */
  public static boolean isReloading() {
    return MonitorUtil.isActive(MONITOR_KEY);
  }
}
