package org.zeroturnaround.javarebel;

/**
 * Matches classes by loader and name only.
 */
public interface ClassIdentityFilter {

  boolean matches(ClassLoader loader, String className);

}
