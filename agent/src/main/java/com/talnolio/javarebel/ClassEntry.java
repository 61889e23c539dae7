package com.talnolio.javarebel;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.talnolio.javarebel.java4.RuntimeInstall;
import org.zeroturnaround.javarebel.Resource;

/**
 * What the runtime knows of one managed class: made by ProxyClassVisitor when the class is first
 * instrumented, kept in its loader's ClassRegistry.
 */
public class ClassEntry implements SortKey {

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

  /**
   * The methods as written into the instrumented class: those it dispatches to a newer version.
   */
  public MethodDescriptor[] getMethods() {
    return (MethodDescriptor[]) methods.values().toArray(new MethodDescriptor[0]);
  }

  /**
   * The constructors as written into the instrumented class: once the instance is initialized each
   * runs the newest version's constructor code (see ConstructorAdvice).
   */
  public MethodDescriptor[] getConstructors() {
    return (MethodDescriptor[]) constructors.values().toArray(new MethodDescriptor[0]);
  }

  /**
   * The class as loaded, its newest managed version ($$M$) and accessor ($$A$), the number of
   * reloads, and whether the newest version still has to run its static initializer.
   */
  private volatile Class loadedClass;
  private volatile Class versionClass;
  private volatile Class accessorClass;
  private volatile int version;
  private volatile boolean reinit;

  /**
   * The class can be redefined in place: the agent has an Instrumentation that accepts it.
   */
  public boolean isReloadable() {
    Instrumentation inst = RuntimeInstall.getInstrumentation();
    return inst != null && inst.isRedefineClassesSupported() && (loadedClass == null || inst.isModifiableClass(loadedClass));
  }

  /**
   * Redefines the class with the bytes of its current class resource; the agent's transformer runs
   * the plug-in processors on them. A change the JVM refuses (a method or field added or removed)
   * is loaded as a new managed version ($$M$) that the instrumented class dispatches to through
   * its accessor; so is every change once the class has versions. A new superclass is logged as
   * SuperClassChangedError and leaves the old class working.
   */
  public void reload(Class klass) {
    loadedClass = klass;
    Resource resource = registry instanceof RebelRuntime ? ((RebelRuntime) registry).findResource(klass.getName()) : null;
    byte[] bytes = resource == null ? null : resource.getBytes();
    Instrumentation inst = RuntimeInstall.getInstrumentation();
    if (bytes == null || inst == null) {
      RebelLog.log("Class '" + klass.getName() + "' not reloaded: " + (bytes == null ? "no class file" : "no instrumentation") + ".");
      return;
    }
    String newSuper = superNameOf(bytes);
    String oldSuper = klass.getSuperclass() == null ? null : klass.getSuperclass().getName();
    if (newSuper != null && oldSuper != null && !newSuper.equals(oldSuper)) {
      // logged only: the reload runs inside a call of the application, which goes on with the old class
      SuperClassChangedError e = new SuperClassChangedError(klass.getName(), oldSuper, newSuper);
      RebelLog.echoPrefix(e.getMessage());
      RebelLog.error(e);
      return;
    }
    try {
      if (!hasVersions()) {
        try {
          inst.redefineClasses(new ClassDefinition[] { new ClassDefinition(klass, bytes) });
          version++;
          return;
        } catch (UnsupportedOperationException e) {
          RebelLog.log("Class '" + klass.getName() + "' not redefined (" + e.getMessage() + "), loading a new version.");
          // the transformer instrumented the refused bytes into a new entry: this one stays
          registry.putEntry(className.replace('.', '/'), this);
        }
      }
      loadVersion(klass);
    } catch (Throwable e) {
      RebelLog.echoPrefix("Class '" + klass.getName() + "' could not be reloaded: " + e);
      RebelLog.error(e);
    }
  }

  /**
   * Defines the next managed version through the runtime and points the class's accessor at it
   * (__jr_update__ asks the runtime for a new accessor).
   */
  private void loadVersion(Class klass) throws Exception {
    version++;
    ((RebelRuntime) registry).loadReloadableClass(getReloaderClassName());
    java.lang.reflect.Method update = klass.getDeclaredMethod("__jr_update__", new Class[0]);
    update.setAccessible(true);
    update.invoke(null, new Object[0]);
  }

  private static String superNameOf(byte[] bytes) {
    try {
      return new org.zeroturnaround.bundled.javassist.bytecode.ClassFile(
          new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes))).getSuperclass();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Loading from the original class file is allowed until the class has been reloaded.
   */
  public boolean isFastBootAllowed() {
    return version == 0;
  }

  /**
   * A managed version was defined: it becomes the newest and still has to initialize its statics.
   */
  public void registerClass(Class klass) {
    versionClass = klass;
    reinit = true;
  }

  public boolean needsReinit() {
    return reinit;
  }

  public void updateState(boolean needsReinit) {
    reinit = needsReinit;
  }

  public String getReloaderClassName() {
    return className + "$$M$" + version;
  }

  public String getAccessorClassName() {
    return className + "$$A$";
  }

  public void registerAccessor(Class klass) {
    accessorClass = klass;
  }

  /**
   * A new instance of the newest version, which implements the accessor type; null while the class has no newer version, so that its methods run their own code.
   */
  public Object createAccessor(ClassLoader loader, boolean setAccessible) throws Exception {
    if (!hasVersions()) return null;
    // the newest version implements the accessor type
    java.lang.reflect.Constructor ctor = versionClass.getDeclaredConstructor(new Class[0]);
    if (setAccessible) ctor.setAccessible(true);
    return ctor.newInstance(new Object[0]);
  }

  public boolean hasVersions() {
    return versionClass != null;
  }

  public Class getVersionClass() {
    return versionClass;
  }

  /**
   * The method as the newest version has it, or null.
   */
  public MethodEntry getMethodEntry(String name, String desc) {
    MethodDescriptor m = findMethod(name, desc);
    return m == null ? null : new MethodEntry(m, version);
  }

  /**
   * The class the entry was loaded as, else its newest version.
   */
  public Class getLoadedClass() {
    return loadedClass != null ? loadedClass : versionClass;
  }
}
