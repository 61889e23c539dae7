/*
 * Tracks property files behind Spring properties beans and reacts when they change. Registration
 * reads the private "locations" of a PropertiesLoaderSupport and fills a map keyed by each
 * resource's string form; for a properties factory bean that map is stored in the bean factory's
 * data under the bean name. checkAndReloadProperties later polls every stored map and destroys
 * each bean whose files were modified. Registration must come first, and
 * SpringPluginConfiguration.IGNORE_PROPERTIES turns both sides off.
 */
package org.springframework.beans;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class PropertiesFactoryBeanHelper {
  private static final Logger LOG = LoggerFactory.getLogger("Spring");

  public static void registerProperties(PropertiesFactoryBean propertiesFactoryBean,
                                        Map<String, MonitoredResource> monitoredProperties,
                                        BeanFactory beanFactory, String beanName) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      LOG.echo("Property files will not be monitored for modifications");
      return;
    }
    // Only JrDefaultListableBeanFactory has the data store, so for other factories the resources
    // are not even collected.
    if (!(beanFactory instanceof JrDefaultListableBeanFactory)) {
      LOG.echo("Cannot monitor properties resources");
      return;
    }
    registerProperties(propertiesFactoryBean, monitoredProperties);
    final JrDefaultListableBeanFactory bf = (JrDefaultListableBeanFactory) beanFactory;
    bf.getBeanFactoryData().addPropertiesFactoryBeanInfo(beanName, monitoredProperties);
  }

  public static void registerProperties(PropertiesLoaderSupport propertiesLoaderSupport,
                                        Map<String, MonitoredResource> monitoredProperties) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      LOG.echo("Property files will not be monitored for modifications");
      return;
    }
    try {
      // A null field means no locations were set and nothing is monitored; any reflection failure
      // is logged, not thrown.
      Resource[] resources = (Resource[]) getFieldValue(PropertiesLoaderSupport.class, propertiesLoaderSupport, "locations");
      if (resources != null) {
        for (Resource resource : resources) {
          monitorPropertiesLocation(resource, monitoredProperties);
        }
      }
    } catch (Exception e) {
      LOG.error(e);
    }
  }

  private static void monitorPropertiesLocation(Resource resource, Map<String, MonitoredResource> monitoredPropertyLocations) {
    MonitoredResource monitoredResource = XmlBeanDefinitionManager.getMonitoredResource(resource);
    if (monitoredResource != null) {
      // Keying by toString means a location registered twice is monitored once, keeping the first
      // instance.
      if (!monitoredPropertyLocations.containsKey(monitoredResource.toString())) {
        LOG.infoEcho("Monitoring properties in '" + monitoredResource + "'.");
        monitoredPropertyLocations.put(monitoredResource.toString(), monitoredResource);
      }
    } else {
      LOG.infoEcho("Cannot monitor properties in resource " + resource);
    }
  }

  public static boolean checkAndReloadProperties(JrDefaultListableBeanFactory beanFactory) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      return false;
    }
    boolean reloadedAny = false;
    List<String> reloadedNames = new ArrayList<String>();
    Map<String, Map<String, MonitoredResource>> map = beanFactory.getBeanFactoryData().getPropertiesFactoryBeanInfo();
    // The map's own lock guards iteration; names are only collected here, and beans are destroyed
    // after the lock is released.
    synchronized (map) {
      for (Map.Entry<String, Map<String, MonitoredResource>> e : map.entrySet()) {
        String name = e.getKey();
        Map<String, MonitoredResource> monitoredResources = e.getValue();
        boolean reloaded = false;
        // There is no early break, so every modified resource of a bean gets its own log line.
        for (Object o : monitoredResources.values()) {
          MonitoredResource monitoredResource = (MonitoredResource) o;
          if (monitoredResource.modified()) {
            LOG.info("Properties location modified: {}", monitoredResource);
            reloaded = true;
            reloadedAny = true;
          }
        }
        if (reloaded) {
          // Spring's "&" marks the factory bean itself; it is stripped so destroyBean receives the
          // plain name, e.g. "&props" becomes "props".
          if (name.startsWith("&")) {
            name = name.substring(1);
          }
          reloadedNames.add(name);
        }
      }
    }
    for (String name : reloadedNames) {
      ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
    }
    return reloadedAny;
  }

  /**
   * getDeclaredField searches only cls itself, not superclasses, which is why callers pass
   * PropertiesLoaderSupport.class instead of the object's subclass.
   */
  private static Object getFieldValue(Class<?> cls, Object object, String name)
          throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

}
