/*
 * Records how a Hibernate Configuration was built, namely its constructor and the outermost
 * configuration call on a thread, so the build can be replayed later. methodEnter and methodExit
 * bracket each configuration method call, and a thread-local counter tracks their nesting depth.
 * At every depth, the first argument is checked for a class, URL, file or resource name to
 * register with MonitoredResourceManager. If no monitored configuration was open at the outermost
 * entry, the recorder opens one and closes it when the depth returns to zero, and it wraps any
 * returned JrWrappableSessionFactory with itself. __buildTarget creates a fresh Configuration and
 * reruns the recorded methods in order.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.hibernate.CommonReplayRecorder;
import org.zeroturnaround.javarebel.hibernate.JrWrappableSessionFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class ReplayRecorder implements WatchableBuilder, CommonReplayRecorder {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  /**
   * Static, so it is shared by all recorders on a thread; it is non-null only between an outermost
   * methodEnter and its matching exit.
   */
  private static final ThreadLocal<Counter> level = new ThreadLocal<Counter>();

  public final ReplayConfConstructor replayConstructor;
  public final List<ReplayConfMethod> replayMethods = new ArrayList<ReplayConfMethod>();

  public ReplayRecorder(Constructor<?> cons, Object[] args) {
    replayConstructor = new ReplayConfConstructor(cons, args);
  }

  public void methodEnter(Method method, Object[] args) {
    log.trace("Configuration method entering: " + method);

    Counter counter = level.get();
    // A missing counter means this is the outermost configuration call on the thread. Only that
    // call is recorded, because replaying it repeats any nested calls it makes.
    if (counter == null) {
      log.info("Recording: " + method + ", " + argumentsArrayToString(args));
      // The call is standalone when no monitored configuration is already open, and only then does
      // this recorder begin and later end one.
      counter = new Counter(MonitoredResourceManager.getConf() == null);
      level.set(counter);
      if (counter.standalone) {
        MonitoredResourceManager.beginConf(this);
      }
      replayMethods.add(new ReplayConfMethod(method, args));
    }
    counter.depth++;

    String name = method.getName();

    // Arguments of buildSessionFactory are never scanned, and for other methods only the first
    // argument is.
    if (!"buildSessionFactory".equals(name)) {
      if (args.length == 0) {
        return;
      }

      Object obj = args[0];

      if (obj instanceof Class) {
        Class<?> clazz = (Class<?>) obj;
        if (ReloaderFactory.getInstance().isReloadableClass(clazz)) {
          MonitoredResourceManager.registerConf(clazz);
        }
      } else if (obj instanceof URL) {
        MonitoredResourceManager.registerConf((URL) obj);
      } else if (obj instanceof File) {
        // Files passed to methods whose names end in "Jar" are not registered.
        if (!name.endsWith("Jar")) {
          try {
            MonitoredResourceManager.registerConf(((File) obj).toURI().toURL());
          } catch (MalformedURLException e) {
            log.error(e);
          }
        }
      } else if (name.endsWith("Resource")) {
        // The first argument must be a String here. Leading slashes are removed because
        // ClassLoader.getResource takes names without them, so "/hibernate.cfg.xml" becomes
        // "hibernate.cfg.xml".
        String resourceName = stripSlashes((String) obj);

        URL resource = null;

        // A second argument is taken as the ClassLoader to search. Otherwise the context loader is
        // tried, then the loader of Hibernate's Environment class; resource may still be null when
        // registered.
        if (args.length > 1) {
          resource = ((ClassLoader) args[1]).getResource(resourceName);
        } else {
          ClassLoader cl = Thread.currentThread().getContextClassLoader();
          if (cl != null) {
            resource = cl.getResource(resourceName);
          }
          if (resource == null) {
            resource = Environment.class.getClassLoader().getResource(resourceName);
          }
        }

        MonitoredResourceManager.registerConf(resource);
      }
    }
  }

  private static String stripSlashes(String name) {
    while (name.startsWith("/")) {
      name = name.substring(1);
    }
    return name;
  }

  @Override
  public Object methodExit() {
    // Used for void methods, where a null return is expected and no warning is logged.
    return methodExit(null, true);
  }

  @Override
  public Object methodExit(Object ret) {
    return methodExit(ret, false);
  }

  private Object methodExit(Object ret, boolean allowNull) {
    Counter counter = level.get();

    if (counter == null) {
      log.error("Method entering failed somewhere: ", new RuntimeException());
      return ret;
    }

    log.trace("Configuration method exiting: " + counter.depth);

    if (ret == null && !allowNull) {
      log.info("Configuration method returned null, maybe we got some configuration error?", new RuntimeException());
    }

    counter.depth--;

    // Back at depth zero: the configuration is closed only if this counter opened it, and the
    // thread-local is cleared so the next call starts a new recording.
    if (counter.depth == 0) {
      if (counter.standalone) {
        MonitoredResourceManager.endConf();
      }
      level.set(null);
    }

    // Hands this recorder to the returned session factory, but only when the recorder opened the
    // monitored configuration itself.
    if (counter.standalone && ret instanceof JrWrappableSessionFactory) {
      ((JrWrappableSessionFactory) ret).wrap(this);
    }

    return ret;
  }

  /**
   * Nothing to watch: the recorded entity classes tell of their reloads themselves.
   */
  public Watcher getWatcher() {
    return null;
  }

  /**
   * A constructor failure is rethrown unchecked. A failing recorded method is logged and skipped
   * so later ones still run, and the result stays null when no build method succeeded.
   */
  public Object __buildTarget() {
    log.debug("Replaying " + replayConstructor.constructor);

    Configuration config = null;
    try {
      config = replayConstructor.create();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    Object ret = null;

    for (ReplayConfMethod rcm : replayMethods) {
      try {
        log.debug("Replaying: " + rcm.method);
        Object result = rcm.run(config);
        if (rcm.build) {
          ret = result;
        }
      } catch (Exception e) {
        log.error(e);
      }
    }

    log.debug("Replay done, returning: " + ret);
    return ret;
  }

  /**
   * Each element is appended between brackets with no separator, with nulls written as "null"; for
   * {"a", null} this gives "[anull]".
   */
  private String argumentsArrayToString(Object[] args) {
    if (args == null) {
      return "null";
    }

    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < args.length; i++) {
      sb.append(args[i] != null ? args[i] : "null");
    }
    sb.append("]");

    return sb.toString();
  }
}
