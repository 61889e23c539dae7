/*
 * Links a ReloadableSessionFactory to a builder and to a checker that later reports whether
 * Hibernate must be rebuilt. setBuilder installs the checker, the builder and, when the builder
 * implements ReloadableSessionFactoryListener, the listener. HibernatePlugin.CHECK_CLASS_STRUCTURE
 * picks one of two checkers. Both run at most once per configured check interval and ask
 * MonitoredResourceManager.modified about the builder, plus an optional Watcher. The
 * structure-aware checker counts only modified .xml paths and reloaded entity classes whose
 * hierarchy, fields or annotations changed.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.util.Set;

import org.hibernate.ReloadableSessionFactory;
import org.hibernate.ReloadableSessionFactoryListener;
import org.hibernate.SessionFactory;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.reloadinfo.ClassStructureChangeDetector;
import org.zeroturnaround.javarebel.reloadinfo.ClassStructureMonitor;
import org.zeroturnaround.javarebel.reloadinfo.ReloadInfoIntegration;
import org.zeroturnaround.javarebel.reloadinfo.ReloadInfoIntegrationFactory;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Helper for checking Hibernate for changes.
 * 
 */
public class HibernateUpdateCheckHelper {

    static final Logger log = LoggerFactory.getLogger("Hibernate");

    public static void setBuilder(SessionFactory initial) {
        // The monitored configuration is cast to Builder, so a configuration object that does not
        // implement it fails here with ClassCastException.
        setBuilder((Builder) MonitoredResourceManager.getConf(), initial);
    }

    public static void setBuilder(Builder builder, SessionFactory initial) {
        if (initial instanceof ReloadableSessionFactory) {
            ReloadableSessionFactory jsf = (ReloadableSessionFactory)initial;
            // The identity check makes a repeat call with the same builder a no-op, so an
            // installed checker keeps its lastCheck time and its reload state.
            if (jsf.getBuilder() != builder) {
                // The RuntimeException is created only so the log records the call stack that made
                // the connection.
                log.info("Connecting " + initial + " with builder " + builder, new RuntimeException());
                jsf.setUpToDate(createUpToDate(builder));
                jsf.setBuilder(builder);
                if (builder instanceof ReloadableSessionFactoryListener) {
                    jsf.setListener((ReloadableSessionFactoryListener)builder);
                }
            }
        }
    }

    private static JrHibernateUpToDate createUpToDate(Builder builder) {
        return HibernatePlugin.CHECK_CLASS_STRUCTURE ? new HibernateUpToDateClassStructure(builder) : new HibernateUpToDate(builder);
    }

    private static class HibernateUpToDate implements JrHibernateUpToDate {

        /**
         * Read once when the class initializes and compared against currentTimeMillis, so every
         * instance uses the same interval in milliseconds.
         */
        private final static int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

        private final Builder builder;

        private final Watcher watcher;

        /**
         * Starts at construction, so the first real check waits one full interval: with an
         * interval of 3000 and creation at 10000, a call at 12000 returns false and one at 13001
         * checks.
         */
        private volatile long lastCheck = System.currentTimeMillis();

        HibernateUpToDate(Builder builder) {
            this.builder = builder;
            watcher = getWatcher(builder);
        }

        public boolean updated() {
            if (this.lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
                this.lastCheck = System.currentTimeMillis();
                StopWatch sw = log.createStopWatch("HibernateUpToDate#updated");
                try {
                    Set<String> modified = MonitoredResourceManager.modified(this.builder);
                    // The watcher is null when the builder is not a WatchableBuilder, and then
                    // only monitored resources count.
                    boolean watcherModified = (this.watcher != null) && this.watcher.hasChanged();
                    if ((modified.size() > 0) || watcherModified) {
                        // An empty set here means only the watcher reported a change.
                        if (modified.isEmpty()) {
                            log.infoEcho("Reconfiguring Hibernate as there may be new entities");
                        } else {
                            log.infoEcho("Reconfiguring SessionFactory due to changes in " + modified);
                        }
                        logThreadStackTrace();
                        return true;
                    }
                } finally {
                    sw.stop();
                }
            }
            return false;
        }

        /**
         * This variant ignores class reloads and relies only on resources and the watcher.
         */
        @Override
        public void onEntityClassReload(Class<?> reloadedClazz) {}
    }

    private static class HibernateUpToDateClassStructure implements JrHibernateUpToDate {

        private final static int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

        private final static ReloadInfoIntegration RELOAD_INFO = ReloadInfoIntegrationFactory.getInstance();

        private final Builder builder;

        private final Watcher watcher;

        private volatile long lastCheck = System.currentTimeMillis();

        /**
         * Only hierarchy, field or annotation differences between the old and the current class
         * count, so a reload that changes method bodies alone does not trigger reconfiguration.
         */
        private final ClassStructureMonitor structureMonitor = new ClassStructureMonitor(new ClassStructureChangeDetector() {

            @Override
            public boolean isStructureChanged(Class<?> current, Class<?> old) {
                return RELOAD_INFO.isClassHierarchyOrAnnotationsChanged(current, old)
                    || RELOAD_INFO.isClassFieldsOrAnnotationsChanged(current, old);
            }
        });

        HibernateUpToDateClassStructure(Builder builder) {
            this.builder = builder;
            watcher = getWatcher(builder);
        }

        public boolean updated() {
            // Declared outside the try so the finally block can see the final decision.
            boolean returnValue = false;
            try {
                if (this.lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
                    this.lastCheck = System.currentTimeMillis();
                    StopWatch sw = log.createStopWatch("HibernateUpToDate#updated");
                    try {
                        final Set<String> modified = MonitoredResourceManager.modified(this.builder);
                        for (final String path : modified) {
                            // Only XML resources count directly; other modified paths are left to
                            // the structure monitor.
                            if (path.endsWith(".xml")) {
                                returnValue = true;
                                break;
                            }
                        }
                        // Short-circuits, so the structure monitor is not consulted once an XML
                        // change was found.
                        returnValue = returnValue || this.structureMonitor.isChanged(this.watcher);
                        if (returnValue) {
                            if (modified.isEmpty()) {
                                log.infoEcho("Reconfiguring Hibernate as there may be new entities");
                            } else {
                                log.infoEcho("Reconfiguring Hibernate due to changes in " + modified);
                            }
                            logThreadStackTrace();
                            returnValue = true;
                        }
                    } finally {
                        sw.stop();
                    }
                }
                return returnValue;
            } finally {
                // After a change is reported, the monitor's baseline moves to the current reload
                // id, so the same class changes are not reported again on the next check.
                if (returnValue) {
                    this.structureMonitor.updateLastReloadIdToCurrent();
                }
            }
        }

        @Override
        public void onEntityClassReload(final Class<?> reloadedClazz) {
            // Records the reloaded class so that a later isChanged call can compare its structure.
            this.structureMonitor.classReloaded(reloadedClazz);
        }
    }

    public static void logThreadStackTrace() {
        // The Exception supplies the stack trace of the calling thread at trace level.
        log.trace("$Thread: " + Thread.currentThread().getName(), new Exception());
    }

    private static Watcher getWatcher(Builder builder) {
        if (builder instanceof WatchableBuilder) {
            return ((WatchableBuilder)builder).getWatcher();
        }
        return null;
    }
}
