package com.talnolio.javarebel;

/**
 * What the runtime knows of one managed class: made by ProxyClassVisitor when the class is first
 * instrumented, kept in its loader's ClassRegistry.
 */
public class ClassEntry {

  private final ClassRegistry registry;
  private final String className;

  /**
   * @param className dotted name, e.g. "a.b.C"
   */
  public ClassEntry(ClassRegistry registry, String className) {
    this.registry = registry;
    this.className = className;
  }

  public String getClassName() {
    return className;
  }
}
