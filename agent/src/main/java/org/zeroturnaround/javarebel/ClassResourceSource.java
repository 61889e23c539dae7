package org.zeroturnaround.javarebel;

/**
 * Gives the agent access to the classes and resources of a registered class loader without
 * delegating to its parents.
 *
 * @see Integration#registerClassLoader(ClassLoader, ClassResourceSource)
 */
public interface ClassResourceSource {

  /**
   * @param className dotted class name
   * @return the class file resource, or null
   */
  Resource getClassResource(String className);

  /**
   * @return the resource from this loader only, or null
   */
  Resource getLocalResource(String name);

  /**
   * @return all resources of the name from this loader only, or null
   */
  Resource[] getLocalResources(String name);

}
