/*
 * Hooks Spring property loading into file monitoring and detects when monitored property files
 * change. registerProperties reads the resource locations a PropertiesLoaderSupport was given. It
 * adds a MonitoredResource for each one to a caller-supplied map keyed by its string form.
 * checkAndReloadProperties later polls the monitoredResources map kept on each
 * PropertiesFactoryBean, and has the bean destroyed through ConfigurationReloaderHolder when any
 * of its resources changed. Both entry points do nothing when
 * SpringPluginConfiguration.IGNORE_PROPERTIES is set.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.ConfigurationReloaderHolder;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class PropertiesFactoryBeanHelper {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Spring");
  
  
  public static void registerProperties(PropertiesLoaderSupport propertiesLoaderSupport, Map monitoredProperties) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      LOG.echo("Property files will not be monitored for modifications");
      return;
    }
    
    try {
      // The locations field is private to PropertiesLoaderSupport, so it is read through
      // reflection. A null array means no locations were set and nothing is registered. Any
      // reflection failure is only logged.
      Resource[] resources = (Resource[]) getFieldValue(PropertiesLoaderSupport.class, propertiesLoaderSupport, "locations");
      if (resources != null) {
        for (int i=0; i< resources.length; i++) {
          monitorPropertiesLocation(resources[i], monitoredProperties);
        }
      }
    } catch (Exception e) {
      LOG.error(e);
    }
  }

  private static void monitorPropertiesLocation(Resource resource, Map monitoredPropertyLocations) {
    MonitoredResource monitoredResource = XmlBeanDefinitionManager.getMonitoredResource(resource);
    if (monitoredResource != null) {
      // Entries are keyed by the monitored resource's string form, so a location registered twice
      // keeps its first MonitoredResource.
      if (!monitoredPropertyLocations.containsKey(monitoredResource.toString())) {
        LOG.infoEcho("Monitoring properties in '" + monitoredResource + "'.");
        monitoredPropertyLocations.put(monitoredResource.toString(), monitoredResource);
      }
    } else {
      LOG.infoEcho("Cannot monitor properties in resource "+resource);
    }
  }

  /**
   * Checks if PropertiesFactoryBeans are modified and if reload is needed.
   * 
   * @return true if PropertiesFactoryBeans are to be reloaded.
   */
  public static boolean checkAndReloadProperties(JrDefaultListableBeanFactory beanFactory)
  {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      return false;
    }
    // Passing true includes non-singleton beans, and passing false avoids initializing lazy or
    // factory beans just to match the type.
    String[] beanNames = beanFactory.getBeanNamesForType(PropertiesFactoryBean.class, true, false);
    boolean reloadedAny = false;
    for (int i=0; i<beanNames.length; i++) {
      String name = beanNames[i];
      try {
        PropertiesFactoryBean bean = (PropertiesFactoryBean) beanFactory.getBean(name, PropertiesFactoryBean.class);
        Map monitoredResources = (Map) getFieldValue(PropertiesFactoryBean.class, bean, "monitoredResources");
        boolean reloaded = false;
        Iterator iterator = monitoredResources.values().iterator();
        // The loop does not stop at the first hit, so every modified location of the bean is
        // logged.
        while (iterator.hasNext()) {
          MonitoredResource monitoredResource = (MonitoredResource) iterator.next();
          if (monitoredResource.modified()) {
            LOG.info("Properties location modified: {}", monitoredResource);
            reloaded = true;
            reloadedAny = true;
          }
        }
        if (reloaded) {
          // Factory bean names may carry the '&' dereference prefix, which is stripped before
          // destroying; for example, '&props' becomes 'props'.
          if (name.startsWith("&")) {
            name = name.substring(1);
          }
          ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
        }
      } catch (Exception e) {
        // A failure on one bean is logged and the loop goes on with the next bean name.
        LOG.error(e);
      }
    }
    return reloadedAny;
  }

  /**
   * The field is looked up only on cls itself, not on its superclasses, and is opened with
   * setAccessible before it is read.
   */
  private static Object getFieldValue(Class cls, Object object, String name) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}
