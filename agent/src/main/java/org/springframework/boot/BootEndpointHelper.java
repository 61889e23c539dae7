/*
 * Looks up a class by name and destroys every bean of that type in the given factory through the
 * configuration reloader holder, logging each bean first; destroyEndpoints only forwards to
 * findAndDestroy.
 */
package org.springframework.boot;

import org.springframework.beans.ConfigurationReloaderHolder;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BootEndpointHelper {
    private static final Logger log = LoggerFactory.getLogger("Spring-Boot-Actuator");

    public static void destroyEndpoints(ConfigurableListableBeanFactory beanFactory, String className) {
        findAndDestroy(beanFactory, className);
    }

    public static void findAndDestroy(ConfigurableListableBeanFactory beanFactory, String classType) {
        Class klass = null;

        try {
            // An unknown class name is logged, and the method returns without touching the
            // factory.
            klass = Class.forName(classType);
        } catch (ClassNotFoundException e) {
            log.error(e);
            return;
        }

        // Matches non-singleton beans too, without eager initialization for type checking.
        String[] beanNames = beanFactory.getBeanNamesForType(klass, true, false);

        for (int i = 0; i < beanNames.length; i++) {
            String name = beanNames[i];
            Object bean = beanFactory.getBean(name);
            log.info("Destroying endpoint '" + name + "' [" + bean.getClass().getName() + "]");
            // The cast requires the factory to be a JrDefaultListableBeanFactory; any other
            // factory type throws ClassCastException here.
            ConfigurationReloaderHolder.getInstance().destroyBean((JrDefaultListableBeanFactory) beanFactory, name);
        }
    }
}
