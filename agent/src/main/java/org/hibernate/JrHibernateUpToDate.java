/*
 * Base for update checkers that react when a reloaded class carries a JPA Entity annotation.
 * Callers register classes with monitorClass; the reloader then calls onClassEvent through a
 * wrapper listener, which passes only entity classes on to the subclass's onEntityClassReload. The
 * constructor keeps the builder and, if it is a WatchableBuilder, its watcher.
 */
package org.hibernate;

import java.lang.annotation.Annotation;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

public abstract class JrHibernateUpToDate implements UpdateChecker, ClassEventListener {

	protected static final Logger log = LoggerFactory.getLogger("Hibernate");
	protected static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

	protected final Builder builder;
	protected final Watcher watcher;

	/**
	 * Volatile so a timestamp written by one thread is seen by others; it starts at construction
	 * time.
	 */
	protected volatile long lastCheck = System.currentTimeMillis();

	/**
	 * Built once per instance, so every monitored class is registered with the same wrapper rather
	 * than with this object.
	 */
	private final ClassEventListener weak = WeakUtil.weakCEL(this);

	protected JrHibernateUpToDate(Builder builder) {
		this.builder = builder;
		this.watcher = getWatcher(builder);
	}

	public void monitorClass(Class<?> klass) {
		ReloaderFactory.getInstance().addClassReloadListener(klass, weak);
	}

	public void onClassEvent(int eventType, Class<?> klass) throws Exception {
		// The event type is ignored, so any event on an entity class triggers the subclass hook.
		if (isEntityClass(klass)) {
			onEntityClassReload(klass);
		}
	}

	@Override
	public int priority() {
		return 1000000;
	}

	/**
	 * Determines if 'clazz' represents an entity class or not.
	 */
	private boolean isEntityClass(Class<?> clazz) {
		Annotation[] annotations = clazz.getAnnotations();
		for (int i = 0; i < annotations.length; i++) {
			String name = annotations[i].annotationType().getName();
			log.info("Checking if entity {}, annotation {}", clazz, name);
			// Comparing names accepts both the jakarta and javax namespaces.
			if ("jakarta.persistence.Entity".equals(name) || "javax.persistence.Entity".equals(name)) {
				return true;
			}
		}
		return false;
	}

	public abstract void onEntityClassReload(Class<?> reloadedClass);

	private Watcher getWatcher(Builder builder) {
		if (builder instanceof WatchableBuilder) {
			return ((WatchableBuilder) builder).getWatcher();
		} else {
			// Subclasses must allow for a null watcher.
			return null;
		}
	}

}
