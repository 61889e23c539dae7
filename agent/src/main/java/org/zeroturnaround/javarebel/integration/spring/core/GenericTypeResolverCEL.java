/*
 * Evicts a reloaded class from a resolver cache map that patched code hands in. It stops listening
 * when the class loader of that map's class is destroyed. The constructor registers wrapped forms
 * of this object with the reloader and the integration factory. onDestroy removes the reload
 * registration again through the same wrapper kept in weakCel.
 */
package org.zeroturnaround.javarebel.integration.spring.core;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class GenericTypeResolverCEL implements ClassEventListener, ClassLoaderDestructionListener {

    private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix("Spring");

    private final ClassEventListener weakCel;
    private final Map<?, ?> cache;

    public GenericTypeResolverCEL(final Map<?, ?> cache) {
        this.cache = cache;
        // Any entry under the null key is removed once here; onClassEvent only removes the
        // reloaded class's own key.
        this.cache.remove(null);
        weakCel = WeakUtil.weakCEL(this);
        ReloaderFactory.getInstance().addClassReloadListener(weakCel);
        IntegrationFactory.getInstance().addClassLoaderDestructionListener(cache.getClass().getClassLoader(), WeakUtil.weakCDL(this));
    }

    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
        //noinspection ConstantConditions
        if (cache == null) {
            return;
        }
        final Object removed = cache.remove(klass);
        if (removed != null) {
            jrLogger.trace("Class {} removed from GenericTypeResolver.typeVariableCache", klass.getName());
        }
    }

    @Override
    public int priority() {
        return 1009950;
    }

    @Override
    public void onDestroy(ClassLoader cl) {
        ReloaderFactory.getInstance().removeClassReloadListener(weakCel);
    }
}
