package org.zeroturnaround.javarebel.spring;

/**
 * Read-only view of a bean factory for usage statistics.
 */
public interface BeanTypeResolver {

  /**
   * @return "singleton", "abstract" or "other"
   */
  String getType(String name) throws Exception;

  boolean isInitialized();

  String[] getBeanDefinitionNames();
}
