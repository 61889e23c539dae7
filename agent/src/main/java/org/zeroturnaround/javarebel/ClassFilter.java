package org.zeroturnaround.javarebel;

/**
 * Matches classes by loader, name and class resource.
 */
public interface ClassFilter {

  boolean matches(ClassLoader loader, String className, Resource resource);

}
