package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.hibernate5.JrHibernateUpToDate;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Ties session factories to the builders that made them and to the directories their entities
 * come from.
 */
public class WatcherUtil {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  /**
   * One watcher over the given directories (File objects; anything else is skipped), or null
   * when none is a directory.
   */
  public static Watcher makeWatcher(Collection roots) {
    List<Watcher> watchers = new ArrayList<Watcher>();
    for (Iterator i = roots.iterator(); i.hasNext();) {
      Object root = i.next();
      if (root instanceof File && ((File) root).isDirectory())
        watchers.add(DirWatcher.make((File) root, null));
    }
    return watchers.isEmpty() ? null : MultiWatcher.make(watchers);
  }

  /**
   * Lets the session factory rebuild itself through the builder once the builder's
   * configuration, its scanned directories or one of the mapped classes changes. A factory that
   * is already tied to this builder is left as it is.
   */
  public static void setBuilder(WatchableBuilder builder, Object sessionFactory, Set mappedClasses) {
    if (!(sessionFactory instanceof JrSessionFactory))
      return;
    JrSessionFactory sf = (JrSessionFactory) sessionFactory;
    if (sf.getBuilder() == builder)
      return;
    log.info("Connecting " + sessionFactory + " with builder " + builder);
    sf.setUpToDate(new UpToDate(builder, mappedClasses));
    sf.setBuilder(builder);
    if (builder instanceof JrSessionFactoryListener)
      sf.setListener((JrSessionFactoryListener) builder);
  }

  private static class UpToDate implements JrHibernateUpToDate, ClassEventListener {
    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

    private final WatchableBuilder builder;
    private final Watcher watcher;
    private final Set mappedClasses;
    private final ClassEventListener weak = WeakUtil.weakCEL(this);
    private volatile boolean entityReloaded;
    private volatile long lastCheck = System.currentTimeMillis();

    UpToDate(WatchableBuilder builder, Set mappedClasses) {
      this.builder = builder;
      this.watcher = builder.getWatcher();
      this.mappedClasses = mappedClasses;
      if (mappedClasses != null)
        ReloaderFactory.getInstance().addClassReloadListener(weak);
    }

    public boolean updated() {
      if (lastCheck + CHECK_INTERVAL >= System.currentTimeMillis())
        return false;
      lastCheck = System.currentTimeMillis();
      Set modified = MonitoredResourceManager.modified(builder);
      boolean changed = !modified.isEmpty() | (watcher != null && watcher.hasChanged()) | entityReloaded;
      entityReloaded = false;
      if (changed)
        log.infoEcho("Reconfiguring Hibernate due to changes in " + (modified.isEmpty() ? "entities" : modified.toString()));
      return changed;
    }

    public void onEntityClassReload(Class<?> reloadedClass) {
      entityReloaded = true;
    }

    public void onClassEvent(int eventType, Class<?> klass) {
      if (mappedClasses.contains(klass))
        onEntityClassReload(klass);
    }

    public int priority() {
      return PRIORITY_DEFAULT;
    }
  }
}
