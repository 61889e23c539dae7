/*
 * Attaches reload detection to session factories that implement ReloadableSessionFactory; any
 * other object passes through unchanged. wrap gives the factory an update checker tied to the
 * builder, stores the builder, and sets the builder as listener when it also implements the
 * listener interface. The checker polls at most once per configured interval, asking
 * MonitoredResourceManager for resources modified under the builder and consulting a watcher when
 * one exists, and reports true if either shows a change.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.util.Set;

import org.hibernate.ReloadableSessionFactory;
import org.hibernate.ReloadableSessionFactoryListener;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class HibernateWrapper {
	static final Logger log = LoggerFactory.getInstance().productPrefix("Hibernate");

	public static Object wrap(Object initial) {
		// The current monitor configuration must be a Builder, or the cast throws
		// ClassCastException.
		return wrap((ReloadingProxyFactory.Builder) MonitoredResourceManager.getConf(), initial);
	}

	public static Object wrap(ReloadingProxyFactory.Builder builder, Object initial) {
		if (initial instanceof ReloadableSessionFactory) {
			ReloadableSessionFactory jsf = (ReloadableSessionFactory) initial;
			// Builders are compared by identity; wrapping again with a different builder replaces
			// the checker and builder, but keeps the old listener unless the new builder is itself
			// a listener.
			if (jsf.getBuilder() == builder) {
				// already wrapped with this builder
				return initial;
			}
			log.info("wrapping " + initial + " with builder " + builder);
			jsf.setUpToDate(new HibernateUpToDate(builder));
			jsf.setBuilder(builder);
			if (builder instanceof ReloadableSessionFactoryListener) {
				jsf.setListener((ReloadableSessionFactoryListener) builder);
			}
		}
		return initial;
	}

	private static class HibernateUpToDate implements UpdateChecker {
		private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

		private final ReloadingProxyFactory.Builder builder;
		private final Watcher watcher;
		private volatile long lastCheck = System.currentTimeMillis();

		public HibernateUpToDate(ReloadingProxyFactory.Builder builder) {
			this.builder = builder;
			// WatchableBuilder is tested first, so a builder that is both uses its getWatcher
			// result.
			if (builder instanceof WatchableBuilder) {
				this.watcher = ((WatchableBuilder)builder).getWatcher();
			} else if (builder instanceof Watcher) {
				this.watcher = (Watcher) builder;
			} else {
				this.watcher = null;
			}
		}

		public boolean updated() {
			// With an interval of 1000 and lastCheck 5000, a call at 5800 returns false at once,
			// while one at 6001 checks.
			if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
				lastCheck = System.currentTimeMillis();
				StopWatch sw = log.createStopWatch("HibernateUpToDate#updated");
				try {
					Set<String> modified = MonitoredResourceManager.modified(builder);
					if (modified.size() > 0 || watcher != null && watcher.hasChanged()) {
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
	}

	public static void logThreadStackTrace() {
		log.trace("$Thread: " + Thread.currentThread().getName(), new Exception());
	}
}
