package com.talnolio.javarebel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the runtime knows of one managed class: made by ProxyClassVisitor when the class is first
 * instrumented, kept in its loader's ClassRegistry.
 */
public class ClassEntry {

  private final ClassRegistry registry;
  private final String className;

  private int accessFlags;
  private String superName;
  private String[] interfaces;
  private boolean scala;

  /**
   * Members keyed by name + descriptor: as written into the instrumented class, and as declared in
   * the original class file.
   */
  private final Map methods = Collections.synchronizedMap(new LinkedHashMap());
  private final Map originalMethods = Collections.synchronizedMap(new LinkedHashMap());
  private final Map constructors = Collections.synchronizedMap(new LinkedHashMap());
  private final Map originalConstructors = Collections.synchronizedMap(new LinkedHashMap());
  private final Map fields = Collections.synchronizedMap(new LinkedHashMap());
  private final Map originalFields = Collections.synchronizedMap(new LinkedHashMap());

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

  public void markScala(boolean scala) {
    this.scala = scala;
  }

  public void setAccessFlags(int accessFlags) {
    this.accessFlags = accessFlags;
  }

  public void setSuperName(String superName) {
    this.superName = superName;
  }

  public void setInterfaces(String[] interfaces) {
    this.interfaces = interfaces;
  }

  public void addMethod(MethodDescriptor m) {
    methods.put(m.getName() + m.getDescriptor(), m);
  }

  public void addOriginalMethod(MethodDescriptor m) {
    originalMethods.put(m.getName() + m.getDescriptor(), m);
  }

  public void addConstructor(MethodDescriptor m) {
    constructors.put(m.getDescriptor(), m);
  }

  public void addOriginalConstructor(MethodDescriptor m) {
    originalConstructors.put(m.getDescriptor(), m);
  }

  public void addField(FieldDescriptor f) {
    fields.put(f.getName() + f.getDescriptor(), f);
  }

  public void addOriginalField(FieldDescriptor f) {
    originalFields.put(f.getName() + f.getDescriptor(), f);
  }

  /**
   * The method as written into the instrumented class, or null.
   */
  public MethodDescriptor findMethod(String name, String desc) {
    return (MethodDescriptor) methods.get(name + desc);
  }
}
