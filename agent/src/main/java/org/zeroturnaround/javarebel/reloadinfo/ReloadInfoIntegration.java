package org.zeroturnaround.javarebel.reloadinfo;

/**
 * Tells what kind of change a reload brought to a class.
 *
 * @see ReloadInfoIntegrationFactory#getInstance()
 */
public interface ReloadInfoIntegration {

  /**
   * @return whether the superclass chain, the interfaces or the class annotations of <code>current</code>
   *   differ from those last seen for <code>old</code>
   */
  boolean isClassHierarchyOrAnnotationsChanged(Class<?> current, Class<?> old);

  /**
   * @return whether the declared fields (names, types, modifiers, annotations) of <code>current</code>
   *   differ from those last seen for <code>old</code>
   */
  boolean isClassFieldsOrAnnotationsChanged(Class<?> current, Class<?> old);
}
