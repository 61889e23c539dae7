package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;

/**
 * The configuration reloader that ConfigurationReloaderHolder hands out. When a reloaded class has
 * a configuration bean among its singletons (its definition carries the configuration class
 * attribute that ConfigurationClassBeanDefinitionReaderCBP sets), the singletons made by that
 * bean's @Bean methods are destroyed, so they are built again from the reloaded methods.
 */
public class JrConfigurationClassReloader extends JrConfigurationReloader {

    public void beansChanged(JrDefaultListableBeanFactory bf, Collection names) {
        Map singletons = bf.jrGetSingletons();
        for (Iterator i = names.iterator(); i.hasNext();) {
            String configBeanName = (String) i.next();
            BeanWithDefinition config = (BeanWithDefinition) singletons.get(configBeanName);
            BeanDefinition def = config == null ? null : config.getBeanDefinition();
            if (def == null || def.getAttribute("com.talnolio.jrebel.spring.configuration.class") == null) {
                continue;
            }
            // A copy, as destroying a bean removes it from the singletons.
            for (Iterator j = new ArrayList(singletons.entrySet()).iterator(); j.hasNext();) {
                Map.Entry entry = (Map.Entry) j.next();
                BeanWithDefinition bwd = (BeanWithDefinition) entry.getValue();
                if (configBeanName.equals(bwd.getBeanDefinition().getFactoryBeanName())) {
                    destroyBean(bf, (String) entry.getKey());
                }
            }
        }
    }
}
