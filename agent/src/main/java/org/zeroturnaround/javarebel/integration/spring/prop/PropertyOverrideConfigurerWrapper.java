/*
 * Applies entries from a Properties set to one bean definition, where each key names a bean and
 * one of its properties. processProperties walks every property name and hands each key and value
 * to processKey. processKey splits the key at the configurer's bean name separator and adds the
 * value to the definition only when the bean part matches. The separator and the
 * ignore-invalid-keys flag are read by reflection from the wrapped configurer, so that
 * configurer's settings decide how keys are split and how failures are handled.
 */
package org.zeroturnaround.javarebel.integration.spring.prop;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.PropertyOverrideConfigurer;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Wrapper implementation for org.springframework.beans.factory.config.PropertyOverrideConfigurer and
 * its subclasses.
 */
public class PropertyOverrideConfigurerWrapper extends PropertyResourceConfigurerWrapper {

  /**
   * Both fields are looked up once, when the class loads, and are then read from whichever
   * configurer each wrapper instance holds.
   */
  private static final Field BEAN_NAME_SEPARATOR_FIELD;
  private static final Field IGNORE_INVALID_KEYS_FIELD;

  static {
    BEAN_NAME_SEPARATOR_FIELD = getDeclaredField(PropertyOverrideConfigurer.class, "beanNameSeparator", false);
    IGNORE_INVALID_KEYS_FIELD = getDeclaredField(PropertyOverrideConfigurer.class, "ignoreInvalidKeys", false);

    if (!initialized) {
      log.log("Could not initialize " + PropertyOverrideConfigurerWrapper.class.getName());
    }
  }

  /**
   * The separator is read from the configurer on every call, not cached. Checked reflection
   * exceptions are wrapped in RuntimeException, and runtime ones pass through unchanged.
   */
  private String getBeanNameSeparator() {
    try {
      return (String) BEAN_NAME_SEPARATOR_FIELD.get(getConfigurer());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private boolean isIgnoreInvalidKeys() {
    try {
      return (Boolean) IGNORE_INVALID_KEYS_FIELD.get(getConfigurer());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public PropertyOverrideConfigurerWrapper(PropertyResourceConfigurer configurer) {
    super(configurer);
  }

  protected void processProperties(String beanName, BeanDefinition bd, Properties props) {
    if (log.isEnabled()) {
      log.log("Processing override properties for bean '" + beanName + "'");
    }

    // Properties.propertyNames also includes names that come only from the set's defaults.
    Enumeration names = props.propertyNames();
    while (names.hasMoreElements()) {
      String key = (String) names.nextElement();
      try {
        processKey(beanName, bd, key, props.getProperty(key));
      } catch (BeansException ex) {
        String msg = "Could not process key '" + key + "' in PropertyOverrideConfigurer";
        // The flag is read only when a key fails. A key with no separator also ends up here,
        // because BeanInitializationException is a BeansException.
        if (!isIgnoreInvalidKeys()) {
          throw new BeanInitializationException(msg, ex);
        } else {
          LoggerFactory.getInstance().error(ex);
        }
      }
    }
  }


  private void processKey(String beanName, BeanDefinition bd, String key, String value) {
    // With a separator of '.', the key 'dataSource.url' gives index 10, so name becomes
    // 'dataSource' and property becomes 'url'.
    int separatorIndex = key.indexOf(getBeanNameSeparator());
    if (separatorIndex == -1) {
      throw new BeanInitializationException("Invalid key '" + key + "': expected 'beanName" + getBeanNameSeparator() + "property'");
    }
    String name = key.substring(0, separatorIndex);
    String property = key.substring(separatorIndex + 1);
    // Keys that name other beans are skipped without error, so one property set can hold overrides
    // for many beans.
    if (beanName.equals(name)) {
      if (log.isTraceEnabled()) {
        log.trace("Seeting bean '" + beanName + "' property '" + property + "': " + value);
      }
      bd.getPropertyValues().addPropertyValue(property, value);
    }
  }

}
