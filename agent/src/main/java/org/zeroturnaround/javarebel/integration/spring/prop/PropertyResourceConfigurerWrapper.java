package org.zeroturnaround.javarebel.integration.spring.prop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Applies the properties of a Spring property configurer to one bean definition at a time, using
 * the configurer's own (non-public) settings and methods through reflection.
 */
public abstract class PropertyResourceConfigurerWrapper {

  protected static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Turns false when a required field or method of the configurer classes is missing.
   */
  protected static boolean initialized = true;

  private final PropertyResourceConfigurer configurer;

  protected PropertyResourceConfigurerWrapper(PropertyResourceConfigurer configurer) {
    this.configurer = configurer;
  }

  protected PropertyResourceConfigurer getConfigurer() {
    return configurer;
  }

  protected abstract void processProperties(String beanName, BeanDefinition bd, Properties props);

  /**
   * @return the accessible field, or null if it is missing (which only an optional field may be)
   */
  protected static Field getDeclaredField(Class klass, String name, boolean optional) {
    try {
      Field f = klass.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      if (!optional) {
        initialized = false;
      }
      return null;
    }
  }

  /**
   * @return the accessible method, or null if it is missing
   */
  protected static Method getDeclaredMethod(Class klass, String name, Class[] parameterTypes) {
    try {
      Method m = klass.getDeclaredMethod(name, parameterTypes);
      m.setAccessible(true);
      return m;
    } catch (Exception e) {
      initialized = false;
      return null;
    }
  }
}
