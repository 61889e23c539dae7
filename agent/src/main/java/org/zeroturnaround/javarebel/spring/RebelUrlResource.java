package org.zeroturnaround.javarebel.spring;

/**
 * A resource found by a class path lookup, with the class loader and the path it was looked up with,
 * so the same lookup can be repeated in the directories that rebel.xml names.
 */
public interface RebelUrlResource {

  ClassLoader jrGetClassLoader();

  String jrGetPath();
}
