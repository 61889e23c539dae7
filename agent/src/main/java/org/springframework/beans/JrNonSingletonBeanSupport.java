/*
 * Holds live non-singleton beans of reloadable classes, weakly, keyed by runtime class.
 * registerBean records each bean directly, or, while bean definitions are reloading, parks it in
 * beanInfoQueue until doneReloading drains it. queueChangedClass collects changed classes;
 * prepareNonSingletonBeans then passes those that still have live beans to
 * reloader.queueClassChanged and drops empty sets. reprocessBeans replays each tracked bean of a
 * class through reloader.reprocessBean, under the request attributes captured when it was
 * registered.
 */
package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.springframework.beans.BeanWithDefinition;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.spring.BackgroundCleanThread;

/**
 * Tracks live non-singleton beans of reloadable classes so they can be reprocessed after their
 * class changes. Every entry point does nothing unless SpringPluginConfiguration.NONSINGELTON_RELOAD is
 * set.
 */
class JrNonSingletonBeanSupport {

	private static final Logger log = LoggerFactory.getLogger("Spring");

	/**
	 * Counts calls to cleanBeanSetMap and is never reset, so once past 15 every call may queue a
	 * cleanup, subject to the throttler.
	 */
	private int counter = 0;

	private ReRunThrottler reRunThrottler = new ReRunThrottler();

	private final JrBeanReloader reloader;

	/**
	 * Only the bean is held weakly; the definition, name and captured request attributes are
	 * strong references.
	 */
	private static class BeanInfo extends WeakReference<Object> {

		final RootBeanDefinition beanDefinition;

		final String name;

		final Object requestAttributes;

		BeanInfo(Object bean, RootBeanDefinition beanDefinition, String name, Object requestAttributes) {
			super(bean);
			this.beanDefinition = beanDefinition;
			this.name = name;
			this.requestAttributes = requestAttributes;
		}
	}

	/**
	 * Keeps insertion order and ignores repeated classes; doneReloading empties it.
	 */
	private final Set<Class<?>> changedClasses = new LinkedHashSet<Class<?>>();

	/**
	 * Classes are weak keys; every access here synchronizes on the map itself, and values are
	 * synchronized sets.
	 */
	private final Map<Class<?>, Set<BeanInfo>> beanMap = new WeakHashMap<Class<?>, Set<BeanInfo>>();

	private final List<BeanInfo> beanInfoQueue = new ArrayList<BeanInfo>();

	/**
	 * Maps a bean name to the class recorded last for it; later registrations of the same name
	 * overwrite.
	 */
	private final Map<String, Class<?>> beanClassMapping = Collections.synchronizedMap(new HashMap<String, Class<?>>());

	JrNonSingletonBeanSupport(JrBeanReloader reloader) {
		this.reloader = reloader;
	}

	void queueChangedClass(Class<?> klass) {
		if (!SpringPluginConfiguration.NONSINGELTON_RELOAD) {
			return;
		}
		changedClasses.add(klass);
	}

	boolean isChangedClass(Class<?> klass) {
		return SpringPluginConfiguration.NONSINGELTON_RELOAD && changedClasses.contains(klass);
	}

	void prepareNonSingletonBeans() {
		if (!SpringPluginConfiguration.NONSINGELTON_RELOAD) {
			return;
		}

		StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.prepareNonSingletonBeans");

		try {
			// Iterates a snapshot of the changed classes rather than the live set.
			List<Class<?>> nonSingletonClasses = new ArrayList<Class<?>>(changedClasses);
			if (nonSingletonClasses.isEmpty()) {
				return;
			}

			synchronized (beanMap) {
				if (beanMap.isEmpty()) {
					return;
				}
				for (Class<?> beanClass : nonSingletonClasses) {
					Set<BeanInfo> beans = beanMap.get(beanClass);
					if (beans != null) {
						try {
							// A ConcurrentModificationException from cleaning is swallowed, and
							// the size check below runs on whatever remains.
							BackgroundCleanThread.cleanBeanSet(beans);
						} catch (ConcurrentModificationException e) {
							// ignored
						}
						if (beans.size() > 0) {
							reloader.queueClassChanged(beanClass);
						} else {
							// Removing the key makes hasBean report false for a class with no
							// remaining beans.
							beanMap.remove(beanClass);
						}
					}
				}
			}
		} finally {
			sw.stop();
		}
	}

	void doneReloading() {
		if (!SpringPluginConfiguration.NONSINGELTON_RELOAD) {
			return;
		}

		StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.doneReloading");

		try {
			List<BeanInfo> infos;
			synchronized (beanInfoQueue) {
				// Snapshot and clear under the lock, so beans registered meanwhile land in the
				// now-empty queue for the next round.
				infos = new ArrayList<BeanInfo>(beanInfoQueue);
				beanInfoQueue.clear();
			}
			changedClasses.clear();

			for (BeanInfo info : infos) {
				processBeanInfo(info);
			}
		} finally {
			sw.stop();
		}
	}

	private boolean isNonSingletonReloadableBean(Object bean, BeanDefinition bd) {
		// Requires a non-singleton definition and a non-null bean whose runtime class the reloader
		// treats as reloadable.
		return !bd.isSingleton() && (bean != null && ReloaderFactory.getInstance().isReloadableClass(bean.getClass()));
	}

	private void processBeanInfo(BeanInfo beanInfo) {

		StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.processBeanInfo");

		try {
			Object bean = beanInfo.get();
			// A bean already collected leaves no record at all.
			if (bean == null) {
				return;
			}
			Class<?> beanClass = bean.getClass();

			// Cleanup is only attempted when the bean joins an existing set, not when a class gets
			// its first set.
			boolean isNewSet = true;
			Set<BeanInfo> beanSet;
			synchronized (beanMap) {
				beanSet = beanMap.get(beanClass);
				if (beanSet == null) {
					beanSet = Collections.synchronizedSet(new HashSet<BeanInfo>());
					beanMap.put(beanClass, beanSet);
				} else {
					isNewSet = false;
				}
				beanSet.add(beanInfo);
			}

			if (!isNewSet) {
				cleanBeanSetMap();
			}
			// Updated outside the beanMap lock; beanClassMapping is a synchronized map.
			beanClassMapping.put(beanInfo.name, beanClass);
		} finally {
			sw.stop();
		}
	}

	boolean hasBean(Class<?> klass) {
		if (!SpringPluginConfiguration.NONSINGELTON_RELOAD) {
			return false;
		}
		synchronized (beanMap) {
			return beanMap.containsKey(klass);
		}
	}

	Class<?> resolveBeanNameToClass(String name) {
		return beanClassMapping.get(name);
	}

	void reprocessBeans(JrBeanClassFilter filter, Class<?> klass) {
		if (!SpringPluginConfiguration.NONSINGELTON_RELOAD) {
			return;
		}

		synchronized (beanMap) {
			// The beanMap lock is held for the whole reprocessing pass over that class's beans.
			reprocessBeans(filter, beanMap.get(klass));
		}
	}

	private void reprocessBeans(JrBeanClassFilter filter, Set<BeanInfo> beans) {
		if (beans == null || beans.isEmpty()) {
			return;
		}

		// The current thread's attributes are saved here and restored in the finally block, even
		// if reprocessing fails.
		final Object storedRequestAttributes = JrSpringRequestContext.getRequestAttributes();
		try {
			for (BeanInfo beanInfo : beans) {
				String beanName = beanInfo.name;
				BeanWithDefinition bwd = new BeanWithDefinition(beanInfo.beanDefinition, beanInfo.get());
				final Object beanRequestAttributes = beanInfo.requestAttributes;
				// Each bean is reprocessed under the request attributes of the thread that
				// registered it.
				JrSpringRequestContext.setRequestAttributes(beanRequestAttributes);
				try {
					if (filter != null) {
						filter.beforeBeanReprocessed(beanName);
					}
					reloader.reprocessBean(bwd, beanName);
				} catch (Exception e) {
					// A failure on one bean is logged and the loop moves on to the next.
					log.info("Failed reprocessing bean " + beanName, e);
				}
			}
		} finally {
			JrSpringRequestContext.setRequestAttributes(storedRequestAttributes);
		}
	}

	void registerBean(Object bean, String name, RootBeanDefinition bdf) {
		if (!SpringPluginConfiguration.NONSINGELTON_RELOAD) {
			return;
		}

		StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.registerBean");

		try {
			if (isNonSingletonReloadableBean(bean, bdf)) {
				// While definitions reload, the bean is queued for doneReloading instead of being
				// recorded now.
				if (JrBeanReloader.isReloadingBeanDefinitions()) {
					synchronized (beanInfoQueue) {
						beanInfoQueue.add(new BeanInfo(bean, bdf, name, JrSpringRequestContext.getRequestAttributes()));
					}
				} else {
					processBeanInfo(new BeanInfo(bean, bdf, name, JrSpringRequestContext.getRequestAttributes()));
				}
			}
		} finally {
			sw.stop();
		}
	}

	private void cleanBeanSetMap() {
		counter++;

		// Example: calls 1 to 15 do nothing; on call 16 the counter is 16 > 15, so a cleanup is
		// queued unless the throttler says to throttle.
		if (counter > 15 && !reRunThrottler.shouldThrottle()) {
			BackgroundCleanThread.queueCleanup(beanMap);
		}
	}
}
