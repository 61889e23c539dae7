/*
 * Resolves placeholders in one bean definition's values by calling the wrapped
 * PropertyPlaceholderConfigurer's own parseStringValue method through reflection.
 * processProperties builds a resolver over the given properties and lets Spring's
 * BeanDefinitionVisitor apply it to the definition. Each string is parsed with a fresh visited
 * set. A result equal to the configurer's nullValue is turned into null. When the
 * StringValueResolver class cannot be loaded, the static block marks the wrapper as not
 * initialized.
 */
package org.zeroturnaround.javarebel.integration.spring.prop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.util.StringValueResolver;

/**
 * Wrapper implementation for org.springframework.beans.factory.config.PropertyPlaceholderConfigurer and
 * its subclasses.
 */
public class PropertyPlaceholderConfigurerWrapper extends PropertyResourceConfigurerWrapper {

  /**
   * The method and field are looked up once, when the class loads, and are used against each
   * wrapper instance's own configurer.
   */
  private static final Method PARSE_STRING_VALUE_METHOD;
  private static final Field NULLVALUE_FIELD;

  static {
    PARSE_STRING_VALUE_METHOD = getDeclaredMethod(PropertyPlaceholderConfigurer.class, "parseStringValue", new Class[] {
      String.class,
      Properties.class,
      Set.class
    });
    NULLVALUE_FIELD = getDeclaredField(PropertyPlaceholderConfigurer.class, "nullValue", true);

    // The visitor-based resolution in processProperties depends on this interface, so without it
    // the wrapper marks itself as not initialized.
    try {
      // check for StringValueResolver
      Class.forName("org.springframework.util.StringValueResolver");
    } catch (ClassNotFoundException e) {
      initialized = false;
    }

    if (!initialized) {
      log.log("Could not initialize " + PropertyPlaceholderConfigurerWrapper.class.getName());
    }
  }

  /**
   * Exceptions thrown by parseStringValue itself come out of Method.invoke as
   * InvocationTargetException, so they leave this method wrapped in RuntimeException.
   */
  private String parseStringValue(String strVal, Properties props, Set visitedPlaceholders) {
    try {
      return (String) PARSE_STRING_VALUE_METHOD.invoke(getConfigurer(), new Object[] { strVal, props, visitedPlaceholders });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private String getNullValue() {
    // When the nullValue field was not found, no resolved value is ever turned into null, because
    // a String never equals null.
    if (NULLVALUE_FIELD == null) {
      return null;
    }
    try {
      return (String) NULLVALUE_FIELD.get(getConfigurer());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public PropertyPlaceholderConfigurerWrapper(PropertyResourceConfigurer configurer) {
    super(configurer);
  }

  protected void processProperties(String beanName, BeanDefinition bd, Properties props) {
    if (log.isEnabled()) {
      log.log("Processing placeholder properties for bean '" + beanName + "'");
    }

    StringValueResolver valueResolver = new PlaceholderResolvingStringValueResolver(props);
    BeanDefinitionVisitor visitor = new BeanDefinitionVisitor(valueResolver);
    try {
      visitor.visitBeanDefinition(bd);
    } catch (BeanDefinitionStoreException ex) {
      // The exception is rethrown with the definition's resource description and the bean name. It
      // keeps the original message but not the original exception as its cause.
      throw new BeanDefinitionStoreException(bd.getResourceDescription(), beanName, ex.getMessage());
    }
  }

  /**
   * The class is non-static so that each resolution can reach the outer wrapper's configurer
   * through parseStringValue and getNullValue.
   */
  private class PlaceholderResolvingStringValueResolver implements StringValueResolver {

    private final Properties props;

    public PlaceholderResolvingStringValueResolver(Properties props) {
      this.props = props;
    }

    public String resolveStringValue(String strVal) throws BeansException {
      // A new set is created for each string, so nothing recorded while resolving one value
      // carries over to the next.
      String value = parseStringValue(strVal, this.props, new HashSet());
      // a resolved value equal to the configured null value becomes null
      value = value.equals(getNullValue()) ? null : value;
      if (log.isTraceEnabled()) {
        log.trace("Resoleved " + strVal + " -> " + value);
      }
      return value;
    }
  }

}
