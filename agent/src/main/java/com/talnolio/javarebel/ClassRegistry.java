/*
 * Declares the storage and lookup of ClassEntry values by name, tied to a ClassLoader.
 */
package com.talnolio.javarebel;

public interface ClassRegistry {

  ClassLoader getClassLoader();

  String getName2();

  ClassEntry getEntry(String name);

  void putEntry(String name, ClassEntry entry);

  boolean hasClass(String name) throws ClassNotFoundException;
}
