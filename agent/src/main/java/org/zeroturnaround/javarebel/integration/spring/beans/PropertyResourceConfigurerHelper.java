package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrReloadablePropertiesLoader;
import org.springframework.beans.PropertiesFactoryBeanHelper;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/**
 * Helper to reconfigure beans which use
 * {@link org.springframework.beans.factory.config.PropertyResourceConfigurer}
 * for a property extraction.
 * 
 * <ol>
 * <li>Register properties resources of
 * {@link org.springframework.beans.factory.config.PropertyResourceConfigurer} beans for monitoring</li>
 * <li>Check modifications for properties files</li>
 * <li>If changed, schedule XML definitions and annotated beans for reloading</li>
 * </ol>
 */
public class PropertyResourceConfigurerHelper
{
  
  private static final Logger log = LoggerFactory.getLogger("Spring");
  
  /**
   * Register property resources (*.properties files) for monitoring.
   * 
   * @param propertyConfigurer
   *            PropertyResourceConfigurer which have properties to monitor
   * @param beanFactory
   *            ConfigurableListableBeanFactory to get monitored properties
   */
  public static void registerPropertiesResources(PropertyResourceConfigurer propertyConfigurer,
      ConfigurableListableBeanFactory beanFactory)
  {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      log.echo("Property files will not be monitored for modifications");
      return;
    }
    // The monitored-resource map lives in the data of JrDefaultListableBeanFactory, so other
    // factories cannot hold it.
    if (!(beanFactory instanceof JrDefaultListableBeanFactory)) {
      log.echo("Cannot monitor properties resources");
      return;
    }
    Map monitoredPropertyLocations = getMonitoredPropertyResources((JrDefaultListableBeanFactory) beanFactory);
    PropertiesFactoryBeanHelper.registerProperties(propertyConfigurer, monitoredPropertyLocations);
  }

  /**
   * Check the modifications for all monitored properties and 
   * schedules the monitored XML definitions and the annotated beans
   * for reloading.
   * 
   * @return <code>true</code> only if properties has been changed and
   * <code>false</code> otherwise.
   */
  public static boolean checkAndReloadProperties(JrDefaultListableBeanFactory beanFactory)
  {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      return false;
    }
    boolean propertiesReloaded = false;
    Map monitoredResources = getMonitoredPropertyResources(beanFactory);
    // Every resource is queried, with no early exit. Any single modification sets the flag.
    Iterator iterator = monitoredResources.values().iterator();
    while (iterator.hasNext()) {
      MonitoredResource monitoredResource = (MonitoredResource) iterator.next();
      if (monitoredResource.modified()) {
        log.log("Properties location modified: " + monitoredResource.toString());
        propertiesReloaded = true;
      }
    }
    // A property change can affect any bean, so all monitored XML definitions and all annotated
    // beans are scheduled, not only those using the changed file.
    if (propertiesReloaded) {
      List monitoredXmls = beanFactory.getBeanFactoryData().getMonitoredXmls();
      for (Iterator xmlIter = monitoredXmls.iterator(); xmlIter.hasNext();) {
        XmlBeanDefinitionResource monitoredXml = (XmlBeanDefinitionResource) xmlIter.next();
        // force reloading of xml definition
        monitoredXml.scheduleForReloading();
      }
      JrBeanReloader.scheduleAnnotatedBeansForReload(beanFactory);
    }
    return propertiesReloaded;
  }

  /**
   * Process reconfiguration of beans those using 
   * {@link org.springframework.beans.factory.config.PropertyResourceConfigurer} 
   * extensions. Each bean will be reconfigured (by spring property 
   * post-processors).
   * 
   * @param reloader
   *          Instance of JrBeanReloader
   * @param beanFactory
   *          ConfigurableListableBeanFactory
   * @return <code>true</code> only if properties has been changed and
   * <code>false</code> otherwise.
   */
  public static boolean reprocessPropertyConfigurers(JrBeanReloader reloader, ConfigurableListableBeanFactory beanFactory)
  {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      return false;
    }
    List<PropertyResourceConfigurer> beans = new ArrayList<PropertyResourceConfigurer>();
    // An IdentityHashMap keys by reference, so configurers that override equals or hashCode still
    // map to their own name and snapshot.
    Map<PropertyResourceConfigurer, String> beanToName = new IdentityHashMap<PropertyResourceConfigurer, String>();
    String[] beanNames = beanFactory.getBeanNamesForType(PropertyResourceConfigurer.class, true, false);
    for (String name : beanNames) {
      PropertyResourceConfigurer bean = (PropertyResourceConfigurer) beanFactory.getBean(name, BeanFactoryPostProcessor.class);
      beans.add(bean);
      beanToName.put(bean, name);
    }
    boolean changed = false;
    Map<PropertyResourceConfigurer, Properties[]> beanToProps = new IdentityHashMap<PropertyResourceConfigurer, Properties[]>();
    // configure beans in case new properties are available
    for (PropertyResourceConfigurer bean : beans) {
      String name = beanToName.get(bean);
      log.echo("Reconfiguring bean '" + name + "' [" + bean.getClass().getName() + "]");
      // reloadable property loaders have to be reloaded explicitly
      if (bean instanceof org.springframework.beans.JrReloadablePropertiesLoader) {
        ((JrReloadablePropertiesLoader)bean).__reload();
      }
      // save configuration before configureBean(...) updates it
      Properties[] localProperties = getProperties(bean);
      // bean may already be reconfigured by someone else
      if (!JrBeanReloader.isReconfigured(beanFactory, bean, name)) {
        // The bean is marked before configureBean runs, so a check made during configuration
        // already sees it as reconfigured.
        JrBeanReloader.setReconfigured(beanFactory, bean, name);
        beanFactory.configureBean(bean, name);
      }
      // The snapshot was taken before configureBean, so the later comparison sees changes made by
      // configuration or by post-processing.
      beanToProps.put(bean, localProperties);
    }
    // process post-processing the bean factory beans for the new properties
    // (original + the ones that were configured above)
    beans.addAll(0, reloader.getPropertyResourceConfigurers());
    // The reloader's configurers are prepended, so they post-process the factory before the
    // configurers found by type.
    for (PropertyResourceConfigurer bean : beans) {
      String name = beanToName.get(bean);
      Properties[] localProperties = beanToProps.get(bean);
      try {
        // enter and exit use the same identity-based key, and exit sits in finally so it runs even
        // when post-processing throws.
        MonitorUtil.enter("reload-properties-" + MiscUtil.identityToString(bean));
        bean.postProcessBeanFactory(beanFactory);
        Properties[] newProperties = getProperties(bean);
        // Arrays.equals compares element by element. With |=, the result stays true once any
        // configurer reports different properties.
        changed |= isDifferent(localProperties, newProperties);
      } catch (Exception e) {
        // An exception from the final attempt in handleErrorAndRestoreState propagates and stops
        // the remaining configurers.
        handleErrorAndRestoreState(beanFactory, name, bean, localProperties, e);
      } finally {
        MonitorUtil.exit("reload-properties-" + MiscUtil.identityToString(bean));
      }
    }
    return changed;
  }

  private static boolean isDifferent(Properties[] localProperties, Properties[] newProperties)
  {
    return !Arrays.equals(localProperties, newProperties);
  }

  private static void handleErrorAndRestoreState(ConfigurableListableBeanFactory beanFactory, String name,
      PropertyResourceConfigurer bean, Properties[] localProperties, Exception e)
  {
    log.warnEcho(
        "Failed to reconfigure a bean factory related to PropertyResourceConfigurer '"
            + name
            + "' Trying to revert Properties to last successful state.");
    log.warn("BeanFactory postprocessing failed: name: " + name + ", factory: " + beanFactory, e);
    // restore old, if we failed in the middle of process (we may get some props)
    if (localProperties.length > 0) {
      Properties[] newProperties = getProperties(bean);
      if (newProperties.length == 0) {
        log.info("Let's try re-init with " + localProperties.length + " old local props");
        setProperties(bean, localProperties);
        try {
          bean.postProcessBeanFactory(beanFactory);
          return;
        } catch (Exception e2) {
          // well, still an error, this one goes to final attempt
        }
      }
    }
    // final attempt, errors from here are propagated
    try {
      // This last attempt uses whatever properties the bean now has. There is no catch, so the
      // exception reaches the caller.
      MonitorUtil.enter("reload-properties-failed-" + MiscUtil.identityToString(bean));
      bean.postProcessBeanFactory(beanFactory);
    } finally {
      MonitorUtil.exit("reload-properties-failed-" + MiscUtil.identityToString(bean));
    }
  }


  /**
   * Reads the localProperties field of PropertiesLoaderSupport. A null value or a reflection
   * failure both give an empty array, so callers can use length without a null check.
   */
  private static Properties[] getProperties(PropertyResourceConfigurer bean)
  {
    Properties[] result = null;
    try {
      Field field = PropertiesLoaderSupport.class.getDeclaredField("localProperties");
      field.setAccessible(true);
      result = (Properties[]) field.get(bean);
      if (result == null) {
        result = new Properties[0];
      }
    } catch (Exception e) {
      log.error(e);
      result = new Properties[0];
    }
    return result;
  }

  /**
   * A reflection failure is only logged, and the bean keeps its current properties.
   */
  private static void setProperties(PropertyResourceConfigurer bean, Properties[] properties)
  {
    Class klass = PropertiesLoaderSupport.class;
    try {
      Field field = klass.getDeclaredField("localProperties");
      field.setAccessible(true);
      field.set(bean, properties);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Removes all embedded value resolvers of the bean factory except
   * the default ones registered by the application context.
   * 
   * @param beanFactory
   *                The initialized bean factory.
   */
  public static void cleanValueResolverCache(JrDefaultListableBeanFactory beanFactory)
  {
    List resolvers = beanFactory.getEmbeddedValueResolvers();
    if (resolvers == null) {
      return;
    }
    // Traverses a copy and removes from the list itself: Spring 5.1+ keeps the resolvers in a
    // CopyOnWriteArrayList, whose iterator cannot remove.
    for (Iterator it = new ArrayList(resolvers).iterator(); it.hasNext();) {
      Object resolver = it.next();
      if (isDefaultResolver(resolver)) {
        continue;
      }
      resolvers.remove(resolver);
    }
  }

  private static boolean isDefaultResolver(Object resolver)
  {
    String resolverClass = resolver.getClass().getName();
    // Default resolvers are recognised by class name as nested classes of
    // AbstractApplicationContext, for example
    // "org.springframework.context.support.AbstractApplicationContext$1".
    return resolverClass.startsWith("org.springframework.context.support.AbstractApplicationContext$");
  }

  private static Map getMonitoredPropertyResources(JrDefaultListableBeanFactory bf)
  {
    return bf.getBeanFactoryData().getMonitoredPropertyResources();
  }


}
