package org.springframework.beans;

/**
 * Decides by class name whether a bean is reconfigured after its class or definition changes.
 */
public class JrBeanTypeFilter {

  /**
   * Property key passed to BeanReloadingFilter.build together with the default lists below.
   */
  private static final String REBEL_SPRING_FILTERED_BEAN_TYPES = "rebel.spring.ignore_beans";

  private static final BeanReloadingFilter FILTER = BeanReloadingFilter.build("Filtered bean types",
      REBEL_SPRING_FILTERED_BEAN_TYPES, new String[] {}, new String[] { "java.", "javax." });

  public static boolean isReloadable(String klass) {
    return FILTER.isReloadable(klass);
  }

  public static boolean isReloadable(Class klass) {
    return FILTER.isReloadable(klass.getName());
  }
}
