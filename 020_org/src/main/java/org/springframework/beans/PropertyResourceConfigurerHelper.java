/*
 * Watches the property files behind Spring property placeholder configurers and re-applies those
 * configurers when the files change. registerPropertiesResources passes the bean factory's map of
 * monitored property locations to PropertiesFactoryBeanHelper. checkAndReloadProperties later
 * polls that same map and, on any change, schedules every monitored XML bean definition file for
 * reloading. reprocessPropertyConfigurers re-runs each configurer against the factory. Before
 * doing so it snapshots the configurer's local Properties array by reflection, so it can detect a
 * change afterwards and put the old array back if the run fails. cleanValueResolverCache strips
 * every embedded value resolver except those defined inside the application context class.
 */
package org.springframework.beans;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.util.StringValueResolver;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/**
 * Helper methods to deal with monitoring of properties files.
 */
public class PropertyResourceConfigurerHelper {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Returns without registering when property monitoring is switched off globally, or when the
   * factory is not a JrDefaultListableBeanFactory, because the monitored-resource map lives in
   * that factory's data.
   */
  public static void registerPropertiesResources(PropertyResourceConfigurer propertyConfigurer, ConfigurableListableBeanFactory beanFactory) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      log.info("Property files will not be monitored for modifications");
      return;
    }
    if (!(beanFactory instanceof JrDefaultListableBeanFactory)) {
      log.warn("Cannot monitor properties resources");
      return;
    }
    Map<String, MonitoredResource> monitoredPropertyLocations = getMonitoredPropertyResources((JrDefaultListableBeanFactory) beanFactory);
    PropertiesFactoryBeanHelper.registerProperties(propertyConfigurer, monitoredPropertyLocations);
  }

  /**
   * Checks the monitored properties resources and schedules the monitored XML files for reloading if any of them changed.
   * 
   * @return true, if any properties resource was modified
   */
  public static boolean checkAndReloadProperties(JrBeanReloader reloader) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES)
      return false;
    boolean propertiesReloaded = false;
    Map<String, MonitoredResource> monitoredResources = getMonitoredPropertyResources(reloader.getJrDefaultListableBeanFactory());
    // The loop does not stop at the first change, so modified() is called on every resource in
    // each pass.
    for (MonitoredResource monitoredResource : monitoredResources.values()) {
      if (monitoredResource.modified()) {
        log.info("Properties location modified: {}", monitoredResource.toString());
        propertiesReloaded = true;
      }
    }

    // The XML files should be reloaded, too, for properties changes to take
    // effect
    if (propertiesReloaded) {
      // All monitored XML files are scheduled, not only the ones that use the changed properties.
      List<XmlBeanDefinitionResource> monitoredXmls = reloader.getJrDefaultListableBeanFactory().getBeanFactoryData().getMonitoredXmls();
      for (Object xml : monitoredXmls) {
        XmlBeanDefinitionResource monitoredXml = (XmlBeanDefinitionResource) xml;
        monitoredXml.scheduleForReloading();
      }
    }

    return propertiesReloaded;
  }

  /**
   * Looks up configurer beans by type, including non-singletons and without eager initialisation,
   * and snapshots their properties. It then runs postProcessBeanFactory for the reloader's
   * configurers first and for these beans after them. It returns true if any configurer's local
   * properties array differs from its snapshot.
   */
  public static boolean reprocessPropertyConfigurers(JrBeanReloader reloader, JrDefaultListableBeanFactory beanFactory) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      return false;
    }

    List<PropertyResourceConfigurer> beans = new ArrayList<PropertyResourceConfigurer>();
    // Identity maps key each entry by bean instance, so a configurer that overrides equals or
    // hashCode still maps to its own name and snapshot.
    Map<PropertyResourceConfigurer, String> beanToName = new IdentityHashMap<PropertyResourceConfigurer, String>();

    String[] beanNames = beanFactory.getBeanNamesForType(PropertyResourceConfigurer.class, true, false);
    for (String name : beanNames) {
      PropertyResourceConfigurer bean = (PropertyResourceConfigurer) beanFactory.getBean(name, BeanFactoryPostProcessor.class);
      beans.add(bean);
      beanToName.put(bean, name);
    }

    boolean changed = false;

    Map<PropertyResourceConfigurer, Properties[]> beanToProps = new IdentityHashMap<PropertyResourceConfigurer, java.util.Properties[]>();
    for (PropertyResourceConfigurer bean : beans) {
      String name = beanToName.get(bean);
      log.echo("Reconfiguring property bean '" + name + "' [" + bean.getClass().getName() + "]");

      if (bean instanceof JrReloadablePropertiesLoader) {
        // this has to be done before saving props
        ((JrReloadablePropertiesLoader) bean).__reload();
      }

      // This snapshot is the baseline for the change check and the state restored if reprocessing
      // fails.
      Properties[] localProperties = getProperties(bean);

      // The marker is set before configureBean runs, so this path configures a bean at most once
      // per factory and name, as long as isReconfigured reads what setReconfigured stores.
      if (!JrBeanReloader.isReconfigured(beanFactory, bean, name)) {
        JrBeanReloader.setReconfigured(beanFactory, bean, name);
        beanFactory.configureBean(bean, name);
      }

      beanToProps.put(bean, localProperties);
    }

    // also reprocess the resource configurers known to the reloader, first
    beans.addAll(0, reloader.getPropertyResourceConfigurers());

    // For configurers added from the reloader, both lookups return null. Because getProperties
    // never returns null, Arrays.equals(null, newProperties) is false, and such a configurer
    // always counts as changed.
    for (PropertyResourceConfigurer bean : beans) {
      String name = beanToName.get(bean);
      Properties[] localProperties = beanToProps.get(bean);

      try {
        // Enter and exit share the same identity-based key, and exit sits in finally so the
        // bracket closes even when post-processing throws.
        MonitorUtil.enter("reload-properties-" + MiscUtil.identityToString(bean));
        bean.postProcessBeanFactory(beanFactory);
        Properties[] newProperties = getProperties(bean);
        // Arrays.equals compares the arrays element by element using Properties content equality.
        // For example, [{a=1}] against a fresh [{a=1}] is equal, while [{a=1}] against [{a=2}] is
        // not.
        boolean isDifferent = isDifferent(localProperties, newProperties);

        if (log.isTraceEnabled() && isDifferent) {
          logChangedProperties(localProperties, newProperties);
        }
        changed |= isDifferent;
      } catch (Exception e) {
        // A failure is passed to the restore handler. If that handler's final retry throws, the
        // exception escapes and the remaining configurers are not processed.
        handleErrorAndRestoreState(beanFactory, name, bean, localProperties, e);
      } finally {
        MonitorUtil.exit("reload-properties-" + MiscUtil.identityToString(bean));
      }
    }

    return changed;
  }

  private static boolean isDifferent(Properties[] localProperties, Properties[] newProperties) {
    return !Arrays.equals(localProperties, newProperties);
  }

  /**
   * When the snapshot is non-empty but the bean now holds an empty array, the snapshot is written
   * back and post-processing is retried once; success ends the method. For example, a snapshot of
   * length 2 against a current length of 0 triggers the restore. Otherwise, or if that retry
   * throws, the method runs post-processing one more time with whatever the bean holds and lets
   * any exception propagate.
   */
  private static void handleErrorAndRestoreState(ConfigurableListableBeanFactory beanFactory, String name, PropertyResourceConfigurer bean, Properties[] localProperties, Exception e) {
    log.warnEcho("Failed to reconfigure a bean factory related to PropertyResourceConfigurer '" + name
        + "' Trying to revert Properties to last successful state.");
    log.warn("BeanFactory postprocessing failed: name: " + name + ", factory: " + beanFactory, e);
    if (localProperties != null && localProperties.length > 0) {
      Properties[] newProperties = getProperties(bean);
      if (newProperties.length == 0) {
        log.info("Let's try re-init with " + localProperties.length + " old local props");
        setProperties(bean, localProperties);
        try {
          bean.postProcessBeanFactory(beanFactory);
          return;
        } catch (Exception e1) {
        }
      }
    }
    try {
      MonitorUtil.enter("reload-properties-failed-" + MiscUtil.identityToString(bean));
      bean.postProcessBeanFactory(beanFactory);
    } finally {
      MonitorUtil.exit("reload-properties-failed-" + MiscUtil.identityToString(bean));
    }
  }

  /**
   * Reads the private localProperties field declared on PropertiesLoaderSupport. A null field or
   * any reflection failure yields an empty array, so callers never receive null.
   */
  private static Properties[] getProperties(PropertyResourceConfigurer bean) {
    Properties[] result = null;
    try {
      Field field = PropertiesLoaderSupport.class.getDeclaredField("localProperties");
      field.setAccessible(true);
      result = (Properties[]) field.get(bean);
      if (result == null)
        result = new Properties[0];
    } catch (Exception e) {
      log.error(e);
      result = new Properties[0];
    }

    return result;
  }

  /**
   * Failures are only logged, so the caller's retry then runs with the bean's current properties.
   */
  private static void setProperties(PropertyResourceConfigurer bean, Properties[] properties) {
    Class<?> klass = PropertiesLoaderSupport.class;
    try {
      Field field = klass.getDeclaredField("localProperties");
      field.setAccessible(true);
      field.set(bean, properties);
    } catch (Exception e) {
      log.error(e);
    }
  }

  public static void cleanValueResolverCache(JrDefaultListableBeanFactory beanFactory) {
    // remove all but the application context's default resolvers
    List<StringValueResolver> resolvers = beanFactory.getEmbeddedValueResolvers();
    // may be null if no resolvers have been added
    if (resolvers == null) {
      return;
    }

    // Matches are collected first and removed afterwards, because removing from the list while
    // iterating over it would throw ConcurrentModificationException.
    List<StringValueResolver> toBeRemoved = new ArrayList<StringValueResolver>(resolvers.size());
    for (StringValueResolver resolver : resolvers) {
      if (!isDefaultResolver(resolver)) {
        toBeRemoved.add(resolver);
      }
    }
    resolvers.removeAll(toBeRemoved);
  }

  /**
   * The "$" suffix matches nested and anonymous classes of AbstractApplicationContext, which are
   * treated as the context's own resolvers.
   */
  private static boolean isDefaultResolver(Object resolver) {
    String resolverClass = resolver.getClass().getName();
    return resolverClass.startsWith("org.springframework.context.support.AbstractApplicationContext$");
  }

  private static Map<String, MonitoredResource> getMonitoredPropertyResources(JrDefaultListableBeanFactory bf) {
    return bf.getBeanFactoryData().getMonitoredPropertyResources();
  }

  /**
   * Logs the symmetric difference of the two arrays taken as sets. For example, old {A,B} and new
   * {B,C} give intersection {B}, union {A,B,C}, and a logged difference of {A,C}.
   */
  private static void logChangedProperties(Properties[] localProperties, Properties[] newProperties) {
    Set<Properties> oldSet = localProperties != null ? new HashSet<Properties>(Arrays.asList(localProperties)) : Collections.<Properties> emptySet();
    Set<Properties> newSet = newProperties != null ? new HashSet<Properties>(Arrays.asList(newProperties)) : Collections.<Properties> emptySet();
    Set<Properties> intersection = new HashSet<Properties>(oldSet);

    intersection.retainAll(newSet);
    Set<Properties> changed = new HashSet<Properties>(oldSet);
    changed.addAll(newSet);
    changed.removeAll(intersection);

    log.trace("Properties difference = {}", changed);
  }
}
