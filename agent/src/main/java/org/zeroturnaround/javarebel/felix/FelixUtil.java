/*
 * Keeps running Felix bundles in step with rebel.xml-mapped output folders. monitorBundle, called
 * from patched bundle constructors, finds a MANIFEST.MF under one of the bundle's rebel
 * directories and registers it with a singleton request listener; on each request the listener
 * updates every live bundle whose manifest changed. findAlternativeManifestBytes serves the same
 * manifest to patched manifest readers, and copyBundleRevision with copyWiring moves state from a
 * freshly built revision onto the bundle's current one during an update.
 */
package org.zeroturnaround.javarebel.felix;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.FileResource;

public class FelixUtil {

    private static final Logger logger = LoggerFactory.getLogger(FelixPlugin.LOGGER_PRODUCT_PREFIX);

    /**
     * Runs inside patched Felix bundle constructors, so every exception is caught and logged
     * rather than thrown into bundle creation.
     */
    public static void monitorBundle(JrBundle bundle) {
        try {

            String location = bundle.jrGetLocation();

            // skip bundles whose location starts with "mvn:"
			if (location != null && location.startsWith("mvn:")) {
				logger.info("Skip bundle: {}", location);
				return;
			}

            logger.info("Searching rebel manifest for bundle at {}", location);

            // Stripping the prefix leaves a plain path or URL, e.g. "reference:file:/x/b.jar"
            // becomes "file:/x/b.jar".
            if (location != null && location.startsWith("reference:")) {
                location = location.substring("reference:".length());
            }

            // if it doesn't exist then no point in continuing
			File file = ResourceUtil.getFileFromPathOrURL(location);
			if (file == null || !file.exists()) {
				logger.info("Skip bundle (does not exist): {}", location);
				return;
			}

            // When no rebel manifest is found the bundle is not registered and so is never
            // updated.
            File rebelManifest = findAlternativeManifestFile(file);
			if (rebelManifest != null) {
                FelixRequestListener.INSTANCE.registerListener(rebelManifest, bundle);
            }
        } catch (Exception e) {
            logger.error("Finding rebel manifest failed with: " + e, e);
        }
    }

    /**
     * Returns null both when no rebel manifest exists and when reading fails, so patched callers
     * fall back to the jar's own manifest.
     */
    public static byte[] findAlternativeManifestBytes(File jar) {
        try {
            File f = findAlternativeManifestFile(jar);
            if (f == null) {
                return null;
            }
            return new FileResource(f).getBytes();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The first directory source that holds META-INF/MANIFEST.MF wins; sources that are not
     * directories are skipped, and null means none matched.
     */
    private static File findAlternativeManifestFile(File file) throws IOException {
        logger.info("Searching rebel manifest from source {}", file);
        if (file == null) {
            return null;
        }

        RebelSource[] sources;

        // this is a bit more complicated than for a jar. we need to manually check if a jar has WEB-INF/classes/rebel.xml and if it does
		// then look up the rebel sources using that as the url. otherwise, look up rebel sources using the file directly
		if (isWab(file)) {
			URL u = ResourceUtil.makeURL(file, "WEB-INF/classes/forTheLulz");
			sources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(u);
		} else {
			sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
		}

        if (sources == null) {
            return null;
        }

        for (RebelSource source : sources) {
            if (source.isDir()) {
                File rebelManifest = new File(new File(source.getDir(), "META-INF"), "MANIFEST.MF");
                if (rebelManifest.exists()) {
                    logger.info("Found rebel manifest {}", rebelManifest);
                    return rebelManifest;
                }
            }
        }

        return null;
    }

    /**
     * If the file cannot be opened as a jar, the IOException reaches the caller, where
     * monitorBundle and findAlternativeManifestBytes log it.
     */
    private static boolean isWab(File file) throws IOException {
        JarFile jar = new JarFile(file);
        JarEntry entry = jar.getJarEntry("WEB-INF/classes/rebel.xml");
        jar.close();
        return entry != null;
    }

    /**
     * Singleton that maps each watched manifest to its bundle and checks them on every request;
     * weak references let bundles be collected, and their entries are dropped on the next request.
     */
    static class FelixRequestListener extends RequestListenerAdapter {

        /**
         * Creating the instance registers it for requests, so the listener is live from the first
         * registerListener call onward.
         */
        private static final FelixRequestListener INSTANCE = new FelixRequestListener();
        private final Map<MonitoredResource, WeakReference<JrBundle>> resourceToBundle = Collections
                .synchronizedMap(new HashMap<MonitoredResource, WeakReference<JrBundle>>());

        private FelixRequestListener() {
            super(1000);
            RequestIntegrationFactory.getInstance().addRequestListener(this);
        }

        public void registerListener(File f, JrBundle bundle) {
            // The bundle is held only weakly, so being watched never keeps it reachable.
            this.resourceToBundle.put(new MonitoredResource(new FileResource(f)), new WeakReference<JrBundle>(bundle));
        }

        /**
         * Collects changed bundles while holding the map's lock, then runs the updates after the
         * lock is released.
         */
        public boolean rawRequest(Object context, Object request, Object response) throws Exception {
            List<JrBundle> bundles = new ArrayList<JrBundle>();
            // Iterating the views of a synchronizedMap requires locking on the map itself.
            synchronized (this.resourceToBundle) {
            Iterator<Map.Entry<MonitoredResource, WeakReference<JrBundle>>> entries = this.resourceToBundle.entrySet()
                    .iterator();

            while (entries.hasNext()) {
				Map.Entry<MonitoredResource, WeakReference<JrBundle>> thisEntry = entries.next();
				MonitoredResource key = thisEntry.getKey();
				WeakReference<JrBundle> value = thisEntry.getValue();
				JrBundle b = value != null ? value.get() : null;

                if (b == null) {
                    entries.remove();
                    continue;
                }

                // A bundle is queued only when its watched manifest reports a change.
                if (key.modified()) {
					logger.info("Queue update bundle from {} because of {}", b.jrGetLocation(), key);
					bundles.add(b);
                }
            }
            }

            // retry in passes until a pass removes no bundle; bundles failing with a BundleException
			// stay queued for the next pass, all others are dropped after their attempt

			int lastSize = 0;
			// Stops when the list empties or a whole pass removes nothing. Example: A updates, B
			// fails with a BundleException, C fails otherwise; after pass one only B remains (size
			// 1, was 3), pass two fails B again, the size stays 1 and the loop ends.
			while (bundles.size() > 0 && lastSize != bundles.size()) {
				lastSize = bundles.size();
				logger.info("This iteration will try to update " + bundles.size() + " bundles");
				Iterator<JrBundle> it = bundles.iterator();
				while (it.hasNext()) {
					JrBundle b = it.next();
					logger.info("Try on update bundle from {}", b.jrGetLocation());

					try {
						b.jrUpdate();
						logger.info("Update bundle done for {}", b.jrGetLocation());
					} catch (RuntimeException e) {
						logger.info("Update failed for " + b.jrGetLocation() + " with " + e.getMessage(), e);

						// the BundleException is the cause of the cause
                        Throwable cause = e.getCause() != null? e.getCause().getCause(): null;
						// Any other failure, or one without a nested cause, falls through and
						// drops the bundle.
						if (cause != null && "org.osgi.framework.BundleException".equals(cause.getClass().getName())) {
							continue;
						}
					}

					// Reached after success or a non-BundleException failure, so the bundle is
					// left out of later passes.
					it.remove();
				}
			}

            return false;
        }
    }

    /**
     * Moves the state of a newly created revision from onto the bundle's existing revision to, so
     * the object the bundle already references carries the new content. Only instance fields
     * declared directly on from's class are copied; statics and the two security-related fields
     * are skipped, and a failing field is logged while the rest are still copied.
     */
    public static void copyBundleRevision(Object from, Object to) {
        logger.trace("Migrate state " + MiscUtil.identityToString(from) + " -> " + MiscUtil.identityToString(to));
        Class<?> type = from.getClass();
        Field fields[] = type.getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if ("m_secureAction".equals(field.getName())) {
                continue;
            }
            if ("m_protectionDomain".equals(field.getName())) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object valueFrom = field.get(from);
                // The wiring reference is not swapped: its fields are copied into the target's
                // wiring object, and from is then pointed at that same object.
                if ("m_wiring".equals(field.getName())) {
                    Object valueTo = field.get(to);
                    copyWiring(valueFrom, valueTo);
                    field.set(from, valueTo);
                } else {
                    field.set(to, valueFrom);
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Copies wiring fields except the class loader, owning revision, disposal flag and
     * deferred-activation state, which stay with the target, then drops imported-package entries
     * that point at the target's own revision.
     */
    private static void copyWiring(Object from, Object to) {
        logger.trace("Migrate state " + MiscUtil.identityToString(from) + " -> " + MiscUtil.identityToString(to));
        Class<?> type = from.getClass();
        Field fields[] = type.getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if ("m_classLoader".equals(field.getName())) {
                continue;
            }
            if ("m_revision".equals(field.getName())) {
                continue;
            }
            if ("m_isDisposed".equals(field.getName())) {
                continue;
            }
            if ("m_deferredActivation".equals(field.getName())) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object valueFrom = field.get(from);
                field.set(to, valueFrom);
            } catch (Exception e) {
                logger.error(e);
            }
        }
        Object m_revision = ReflectionUtil.getFieldValue(to, "m_revision");
        Map<?, ?> m_importedPkgs = (Map<?, ?>) ReflectionUtil.getFieldValue(to, "m_importedPkgs");
        if (m_revision != null && m_importedPkgs != null) {
            for (Iterator<?> it = m_importedPkgs.values().iterator(); it.hasNext();) {
                Object o = it.next();
                if (m_revision.equals(o)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Felix 1.4 or newer is recognized by BundleImpl declaring _getLocation; all three processors
     * gate their changes on this test.
     */
    public static boolean isFelix14OrNewer(ClassPool cp) {
        return JavassistUtil.hasDeclaredMethod(cp.getOrNull("org.apache.felix.framework.BundleImpl"), "_getLocation");
    }
}
