/*
 * Watches the class and resource directories behind a Jetty web application and, on an incoming
 * request, reconfigures the application when any watched directory has changed. registerUrl builds
 * watchers for each URL and caches them in two maps. start primes those watchers and turns polling
 * on. rawRequest, called through the request listener registered in the constructor, polls them
 * and triggers webAppContext.reconfigure. stop turns polling off, detaches the listener and drops
 * all watchers. Holders and initializers are kept in their own maps keyed by class, and stop does
 * not clear them.
 */
package org.zeroturnaround.javarebel.jetty.servlet;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Jetty web reloader.
 */
public class JettyReloader extends RequestListenerAdapter {

  /**
   * Monitor key entered around a reload, so that isReloading can report whether a reconfigure is
   * in progress.
   */
  private static final String MONITOR_KEY = "JettyReloader.monitor";

  private static final Logger log = LoggerFactory.getLogger(JettyPlugin.LOGGER_PRODUCT_PREFIX);

  /**
   * One combined watcher per URL, covering every directory registered for it; rawRequest polls
   * only these.
   */
  private final Map<URL, Watcher> fileMonitorsDirty = Collections.synchronizedMap(new HashMap<URL, Watcher>());

  /**
   * Per-URL map from rebel source to its own watcher. The null key stands for the URL's own
   * directory. Each value map is unmodifiable once stored.
   */
  private final Map<URL, Map<RebelSource, Watcher>> fileMonitors = Collections.synchronizedMap(new HashMap<URL, Map<RebelSource, Watcher>>());

  private final JrWebAppContext webAppContext;

  private RequestListener listener = null;

  private boolean running = false;

  /**
   * Keyed by class, so a second registration for the same class replaces the first.
   */
  private final Map<Class<?>, Object> holders = Collections.synchronizedMap(new HashMap<Class<?>, Object>());

  private final Map<Class<?>, Object> initializers = Collections.synchronizedMap(new HashMap<Class<?>, Object>());

  /**
   * The listener is only installed when a servlet context exists. Otherwise listener stays null
   * and stop has nothing to remove.
   */
  public JettyReloader(JrWebAppContext webAppContext) {
    super(1000);
    this.webAppContext = webAppContext;
    RebelServletContext servletContext = webAppContext.getRebelServletContext();

    if (servletContext != null) {
      listener = RequestListenerUtil.bindContextClassLoader(this);
      RequestIntegrationFactory.getInstance().addRequestListener(servletContext, listener);
    }
  }

  public void start() {
    log.info("Starting {}", webAppContext);

    // The values are copied into a list first, because the copy is taken under the synchronized
    // map's lock, while iterating the live view would not be. The hasChanged results are
    // discarded, and running is still false here, so no reload follows from these calls.
    for (Watcher dw : new ArrayList<Watcher>(fileMonitorsDirty.values())) {
      dw.hasChanged();
    }
    for (Map<RebelSource, Watcher> dws : new ArrayList<Map<RebelSource, Watcher>>(fileMonitors.values())) {
      for (Watcher dw : dws.values()) {
        dw.hasChanged();
      }
    }
    running = true;
  }

  public void stop() {
    // Cleared before the listener is removed, so that a request still in flight skips the change
    // check.
    running = false;

    if (listener != null) {
      RequestIntegrationFactory.getInstance().removeRequestListener(listener);
      listener = null;
    }

    // After clearing, the next registerUrl call for a URL builds fresh watchers instead of
    // returning the cached ones.
    fileMonitorsDirty.clear();
    fileMonitors.clear();
  }

  public void registerHolder(Class<?> klass, Object holder) {
    log.info("Registered holder: {} -> {}", klass, holder);
    holders.put(klass, holder);
  }

  public void registerInitializer(Class<?> klass, Object initializer) {
    log.info("Registered initializers: {} -> {}", klass, initializer);
    initializers.put(klass, initializer);
  }

  public Map<RebelSource, Watcher> registerUrl(URL url) {
    // A cached result is returned as is, including an empty map, so each URL is scanned only once
    // until stop.
    Map<RebelSource, Watcher> watchers = fileMonitors.get(url);
    if (watchers != null) {
      return watchers;
    }

    watchers = new LinkedHashMap<RebelSource, Watcher>();
    List<Watcher> allDirs = new ArrayList<Watcher>();

    // Only a file: URL that points to a directory gets a watcher of its own. For a jar or any
    // non-file URL, file stays null.
    File file = (ResourceUtils.isFileURL(url)) ? ResourceUtils.getFile(url) : null;
    if (file != null && file.isDirectory()) {
      allDirs.add(DirWatcher.make(file, null));
      // Separate make calls build the watcher kept in the per-source map and the one folded into
      // the combined dirty watcher.
      watchers.put(null, DirWatcher.make(file, null));
    }
    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    if (rebelSources != null) {
      for (int i = 0; i < rebelSources.length; i++) {
        // Sources whose directory is the URL's own directory are skipped, since that directory is
        // already watched under the null key. When file is null, equals is false for every source,
        // so all of them are added.
        if (!rebelSources[i].getDir().equals(file)) {
          watchers.put(rebelSources[i], DirWatcher.make(rebelSources[i].getDir(), new RebelSourcePathFilter(rebelSources[i])));
          allDirs.add(DirWatcher.make(rebelSources[i].getDir(), new RebelSourcePathFilter(rebelSources[i])));
          log.info("Registering url {}", rebelSources[i]);
        }
      }
    }
    // An empty result is stored as the shared empty map; otherwise it is wrapped read-only, so
    // callers cannot change the cached map.
    watchers = watchers.size() == 0 ? Collections.<RebelSource, Watcher> emptyMap() : Collections.unmodifiableMap(watchers);
    fileMonitors.put(url, watchers);
    fileMonitorsDirty.put(url, MultiWatcher.make(allDirs));

    return watchers;
  }

  public Object getHolder(Class<?> klass) {
    return holders.get(klass);
  }

  public List<Object> getHolders() {
    log.info("Initializers: {}", holders);
    return new ArrayList<Object>(holders.values());
  }

  public Object getInitializer(Class<?> klass) {
    return initializers.get(klass);
  }

  public List<Object> getInitializers() {
    log.info("Initializers: {}", initializers);
    return new ArrayList<Object>(initializers.values());
  }

  @Override
  public boolean rawRequest(Object context, Object request, Object response) {
    if (running) {
      boolean hasChanged = false;
      // hasChanged is called before the || so that every watcher is polled on each request, even
      // after one has already reported a change. For example, with two changed URLs, both watchers
      // see their change now rather than the second one on a later request.
      for (Watcher w : new ArrayList<Watcher>(fileMonitorsDirty.values())) {
        hasChanged = w.hasChanged() || hasChanged;
      }
      if (hasChanged) {
        log.info("Reloading {}", webAppContext);
        StopWatch sw = log.createStopWatch(JettyPlugin.LOGGER_PRODUCT_PREFIX + "#Reload");
        // Exit and the stopwatch stop run in finally, so isReloading turns false again even when
        // reconfigure throws.
        try {
          MonitorUtil.enter(MONITOR_KEY);
          webAppContext.reconfigure();
        } finally {
          MonitorUtil.exit(MONITOR_KEY);
          sw.stop();
        }
      }
    }
    return false;
  }

  public static boolean isReloading() {
    return MonitorUtil.isActive(MONITOR_KEY);
  }

}
