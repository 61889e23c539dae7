package org.zeroturnaround.javarebel.integration.spring.support;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Reaches the bean factory behind a parser context and creates the singletons added to it.
 */
public class SpringUtil {

  /**
   * @return the factory that the parsed definitions go to, or null if it is no DefaultListableBeanFactory
   */
  public static DefaultListableBeanFactory getBeanFactory(ParserContext parserContext) {
    BeanDefinitionRegistry registry = parserContext.getRegistry();
    if (registry instanceof GenericApplicationContext) {
      return ((GenericApplicationContext) registry).getDefaultListableBeanFactory();
    }
    if (registry instanceof DefaultListableBeanFactory) {
      return (DefaultListableBeanFactory) registry;
    }
    return null;
  }

  /**
   * Creates the non-lazy singletons that have no instance yet; existing ones are kept.
   */
  public static void reInstantiateSingletons(DefaultListableBeanFactory bf) {
    bf.preInstantiateSingletons();
  }
}
