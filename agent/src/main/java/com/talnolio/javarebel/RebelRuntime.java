/*
 * Binds one class loader to a resource source and drives reloading for the classes that source can
 * supply. Class entries and class watchers sit in two synchronized maps keyed by interned names.
 * loadReloadableClass sorts each requested name by its marker suffix and defines the matching
 * accessor, managed version, source-backed class or proxy. processReloadableClass instruments a
 * class's bytes and defines its companion classes before those bytes are returned. hasClass and
 * defineClass reload a class through reloadClass. Once destroy sets the volatile flag, the guarded
 * public methods return false or null, or do nothing.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;

public class RebelRuntime implements ClassRegistry {
  public static final RebelException NO_SUCH_METHOD = new RebelException();
  
  /**
   * Class managers for all the loaded classes, keyed by interned class name.
   */
  private final Map classManagers = Collections.synchronizedMap(new HashMap());
  
  private final RebelResourceProvider resourceLocator;
  
  private final Map classInfos = Collections.synchronizedMap(new HashMap());
  private final Set reloadingClasses = Collections.synchronizedSet(new HashSet());
  
  /**
   * The runtime's own hashCode goes into the generated locator name, so two runtimes with
   * different hash codes get different names, e.g.
   * "com/talnolio/javarebel/gen/RebelLocator$$12345"; the dotted copy is what loadReloadableClass
   * compares against binary names.
   */
  private final String locatorClassName = new StringBuffer().append("com/talnolio/javarebel/gen/RebelLocator$$").append(hashCode()).toString();
  private final String locatorClassNameDotted = locatorClassName.replace('/', '.');
  
  private final ClassLoader classLoader;
  private final String name;
  
  private static final PermissionCollection allPermissions;
  
  private volatile boolean destroyed = false;
  
  static {
    // Built once per JVM and shared by every protection domain this class creates for proxy
    // classes and source resources that arrive without a domain of their own.
    AllPermission perm = new AllPermission();
    allPermissions = perm.newPermissionCollection();
    allPermissions.add(perm);
  }
  
  public RebelRuntime(ClassLoader classLoader, ClassResourceSource resourceLocator) {
    this.classLoader = classLoader;
    // The log line below reads name through getName3, so name must be assigned before it;
    // resourceLocator is still null while that line runs.
    this.name = ErrorWrapper.getLoaderName(classLoader);
    if (RebelLog.isEnabled()) {
      RebelLog.log(new StringBuffer().append("Rebel runtime under '").append(getName3()).append("' created.").toString());
    }
    this.resourceLocator = new RebelResourceProvider(this, resourceLocator);
  }
  
  public boolean isRebelClass(Class cls) {
    return getClassInfo(cls) != null;
  }
  
  public ClassEntry getClassInfo(Class cls) {
    // Entries are keyed by internal names, so the binary name "a.b.C" is looked up as "a/b/C".
    return getEntry(cls.getName().replace('.', '/'));
  }
  
  public ClassEntry getEntry(String name) {
    return (ClassEntry)classInfos.get(ConstantPool.intern(name));
  }
  
  public void putEntry(String name, ClassEntry info) {
    classInfos.put(ConstantPool.intern(name), info);
  }
  
  public String getName3() {
    return name;
  }
  
  public ClassLoader getClassLoader() {
    return classLoader;
  }
  
  public String getName2() {
    return locatorClassName;
  }
  
  public RebelResourceProvider getResourceLocator() {
    return resourceLocator;
  }

  /**
   * Returns null when no watcher exists; a ResourceNotFoundException raised while the watcher is
   * created passes through unchanged.
   */
  public Resource findResource(String className) {
    ClassWatcher accessor = getClassManager(className);
    if (accessor == null) {
      return null;
    } else {
      return accessor.getResource();
    }
  }
  
  /**
   * Turns the unchecked ResourceNotFoundException into false, so callers such as
   * findReloadableClassResource can probe a name without handling it.
   */
  private boolean hasResource(String className) {
    try {
      return findResource(className) != null;
    } catch (ResourceNotFoundException e) {
      return false;
    }
  }

  public ClassWatcher getClassManager(String className) {
      MethodProfiler p = MethodProfiler.start("getClassManager");
      try {
        // Lookup and insertion both use the interned name, so every spelling of the same class
        // shares one watcher.
        ClassWatcher classModel = (ClassWatcher)classManagers.get(ConstantPool.intern(className));
        if (classModel == null) {
          Resource classResource = resourceLocator.findClassResource(className);
          
          // A watcher is cached only when a resource is found; a missing class is not remembered,
          // so every later call queries the resource locator again.
          if (classResource != null) {
            classModel = new ClassWatcher(this, className, classResource);
            classManagers.put(ConstantPool.intern(className), classModel);
          }
        }
        return classModel;
      } finally {
        if (p != null) {
          p.stop();
        }
      }
    }

  public boolean reloadIfModified(Class klass) throws ClassNotFoundException {
    // True only when the watcher reports a modification and reloadClass has run for it.
    return hasClass(klass.getName());
  }
  
  public boolean hasClass(String name) throws ClassNotFoundException {
    if (destroyed) {
      return false;
    }
    ClassWatcher classModel = getClassManager(name);
    // checkModified decides whether to reload; an unknown class or an unchanged one yields false
    // with no reload.
    if (classModel != null && classModel.checkModified()) {
      reloadClass(name);
      return true;
    } else {
      return false;
    }
  }

  public void setReloadCheckListener3(Class klass, ReloadCheckListener listener) {
    setReloadCheckListener2(klass.getName(), listener);
  }
  
  public void setReloadCheckListener2(String name, ReloadCheckListener listener) {
    if (destroyed) {
      return;
    }
    ClassWatcher classModel = getClassManager(name);
    if (classModel != null) classModel.setReloadCheckListener(listener);
  }
  
  public Class reloadClass(String name) throws ClassNotFoundException {
    if (destroyed) {
      return null;
    }
    LogNames.initialize();
    // Loading through the owning loader may define the class first; the registry entry is then
    // taken from the loaded Class.
    Class klass = this.getClassLoader().loadClass(name);
    final ClassEntry ce = ClassRegistry2.forClass(klass);
    // When bit 1 of ReloadFlags.flags is set, an entry that is not reloadable is skipped and null
    // is returned without logging.
    if ((ReloadFlags.flags & 1) != 0) {
      if (!ce.isReloadable()) {
        return null;
      }
    }
    
    RebelLog.echoPrefix(new StringBuffer().append("Reloading class '").append(name).append("'.").toString());
    // The class counts as reloading only while ce.reload and the reload listeners run; the finally
    // block clears the mark even when either one throws.
    reloadingClasses.add(klass);
    try {
      ce.reload(klass);
      SDKReloaderImpl.fireReloadListeners(klass);
    } finally {
      reloadingClasses.remove(klass);
    }
    return klass;
  }
  
  public boolean isReloading(Class klass) {
    if (destroyed) {
      return false;
    }
    // Locks the class loader rather than the set itself, so this check waits for any other code
    // holding the loader's monitor, such as defineClass.
    synchronized(getClassLoader()) {
      return reloadingClasses.contains(klass);
    }
  }

  final ClassSink createClassVisitor(String name, Map methods, Map fields, ClassSink forward) {
    // A package-info class only gets PackageInfoVisitor; any other class passes through the chain
    // outermost first: recording into the methods and fields maps, serialVersionUID addition,
    // delegation and proxy rewriting, then the forward sink.
    if (name.endsWith("package-info")) {
      return new PackageInfoVisitor(this, forward);
    } else {
      return new RecordingClassAdapter(methods, fields, new SerialVersionUIDAdder(new DelegatingClassVisitor(new ProxyClassVisitor(
      new SinkAdapter(forward), name.replace('.', '/'), this, methods, fields)))); 
    }
  }
  
  private Class defineProxyClass(String name, Resource resource, ProtectionDomain protectionDomain) throws ClassNotFoundException {
    MethodProfiler p = MethodProfiler.start("loadProxy");
    try {
      byte[] b = resource.getBytes();
      // Counts the raw bytes read for profiling even when defining the class fails afterwards.
      MethodProfiler.bytesProcessed += b.length;
      
      // Without a caller-supplied domain, the class gets a code source at the resource's URL and
      // the shared all-permissions collection.
      if (protectionDomain == null)
        protectionDomain = new ProtectionDomain(new CodeSource(resource.toURL(), (Certificate[]) null), RebelRuntime.allPermissions);
      Class result = AccessFlags.defineClass(getClassLoader(), name, b, protectionDomain);
      // Load listeners fire only after a successful define.
      SDKReloaderImpl.fireLoadListeners(result);
      return result;
    } finally {
      if (p != null) {
        p.stop();
      }
    }
  }

  private void defineRebelClass2(String name) {
    final String className = MethodNameUtil.toRuntimeName(name);
    
    // The guard is entered under the internal name and left in finally, so a failed definition
    // does not leave it active.
    ReentrancyGuard.enterInstrument(className.replace('.', '/'));
    try {
      RebelClassLoaderFactory.getRebelClassLoader(this.getClassLoader()).defineRebelClass(className, EntryBytes.toBytes(getEntry(name.replace('.', '/'))), null);
    } finally {
      ReentrancyGuard.exitInstrument(className.replace('.', '/'));
    }
  }

  private Class loadManagedClass(String name) throws ClassNotFoundException {
    // A class with no registry entry fails fast before any resource is read.
    if (getEntry(name.replace('.', '/')) == null) {
      throw new ClassNotFoundException(name);
    }
    MethodProfiler p = MethodProfiler.start("loadManaged");
    try {
      Resource resource = null;
      byte[] bytes = null;
      try {
        resource = findResource(name);
        if (resource != null) {
          bytes = resource.getBytes();
        }
      } catch (ResourceNotFoundException err) {}
      if (bytes == null) {
        throw new ClassNotFoundException(name);
      }
      
      String internalName = name.replace('.', '/');
      final ClassEntry entry = getEntry(internalName);
      // A fast-boot bypass is reported through the error log as a warning; loading carries on.
      if (!entry.isFastBootAllowed() && LogNames.isFastBootWarning()) {
        RebelLog.error(new Exception("Warning: Fast Boot Bypassed!"));
      }
      Map methods = new HashMap();
      Map fields = new HashMap();
      // the sink names the version itself and keeps the class's own name in the code
      Class result = AccessFlags.defineClass(getClassLoader(), entry.getReloaderClassName(), entry.getReloaderClassName(), bytes, 
          new ManagedClassSink(this, methods, fields, internalName));
      // The new version is registered with its entry before any reinitialization or reload hook
      // runs.
      entry.registerClass(result);
      if (entry.needsReinit()) {
        // the version is no class of its own entry: the class it stands for is reinitialized
        ReloaderFactory.getInstance().reinitClass(entry.getLoadedClass());
      }
      try {
        Class klas2 = result;
        // getDeclaredMethod finds only a method declared on the version itself, not an inherited
        // one, and a non-static __rebelReload is ignored.
        Method reloadMethod = klas2.getDeclaredMethod("__rebelReload");
        if (Modifier.isStatic(reloadMethod.getModifiers())) {
          reloadMethod.setAccessible(true);
          try {
            // Failures of the hook are logged and loading still returns the defined class; a
            // missing hook is silently ignored.
            reloadMethod.invoke(null);
          } catch (IllegalArgumentException e) {
            RebelLog.error(e);
          } catch (IllegalAccessException e) {
            RebelLog.error(e);
          } catch (InvocationTargetException e) {
            RebelLog.error(e);
          }
        }
      } catch (NoSuchMethodException e) {
        
      }
      if (RebelLog.isEnabled()) {
        RebelLog.log(new StringBuffer().append(getName3()).append(" loaded class '").append(entry.getClassName()).append("' from '").append(resource).append("'.").toString());
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace(describeClass(entry.getClassName(), methods, fields));
        }
      }
      return result;
    } finally {
      if (p != null) {
        p.stop();
      }
    }
  }


  private Class loadAccessorClass(String name) throws ClassNotFoundException {
    if (getEntry(name.replace('.', '/')) == null) {
      throw new ClassNotFoundException(name);
    }
    MethodProfiler p = MethodProfiler.start("loadAccessor");
    try {
      Resource resource = null;
      byte[] bytes = null;
      try {
        resource = findResource(name);
        if (resource != null) {
          bytes = resource.getBytes();
        }
      } catch (ResourceNotFoundException err) {}
      if (bytes == null) {
        throw new ClassNotFoundException(name);
      }
      
      String internalName = name.replace('.', '/');
      final ClassEntry entry = getEntry(internalName);
      if (!entry.isFastBootAllowed() && LogNames.isFastBootWarning()) {
        RebelLog.error(new Exception("Warning: Fast Boot Bypassed!"));
      }
      // the sink names the accessor itself and keeps the class's own name in its descriptors
      Class result = AccessFlags.defineClass(getClassLoader(), entry.getAccessorClassName(), entry.getAccessorClassName(), bytes, 
          new WrappingDecorator(this, internalName));
      // Links the defined accessor to the entry so the entry can hand it out later.
      entry.registerAccessor(result);
      if (RebelLog.isEnabled()) {
        RebelLog.log(new StringBuffer().append(getName3()).append(" loaded class '").append(entry.getAccessorClassName()).append("' from '").append(resource).append("'.").toString());
      }
      return result;
    } finally {
      if (p != null) {
        p.stop();
      }
    }
  }
  
  /**
   * Defines the accessor type that the instrumented class names in its members, so that a loader
   * which never asks loadReloadableClass (the application class loader) resolves it too, for
   * reflection among others. A redefined class finds it defined already.
   */
  private void defineAccessor(String name) {
    try {
      loadAccessorClass(name);
    } catch (ClassNotFoundException e) {
      // A failure here is logged rather than thrown, so processReloadableClass still returns the
      // instrumented bytes.
      RebelLog.error(e);
    } catch (LinkageError e) {
      RebelLog.log("Accessor of '" + name + "' is defined already.");
    }
  }

  public Class loadReloadableClass(String name) throws ClassNotFoundException {
    MethodProfiler p = MethodProfiler.start("loadReloadableClass");
    try {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace(new StringBuffer().append(getName3()).append(" searching for class '").append(name).append("'.").toString());
      }
      
      // Checks run in a fixed order: locator class, accessor marker, managed marker, source
      // resource, then proxy; for example "a.B$$A$1" is served by loadAccessorClass("a.B").
      if (name.equals(locatorClassNameDotted)) {
        byte[] classBytes = ClassBytesLoader.readBytes(getName2());
        return RebelClassLoaderFactory.getRebelClassLoader(getClassLoader()).defineRebelClass(getName2().replace('/', '.'), classBytes, null);
      }
      
      int accessorIndex = name.indexOf("$$A$");
      if (accessorIndex != -1) {
        return loadAccessorClass(name.substring(0, accessorIndex));
      }
      
      int managedIndex = name.indexOf("$$M$");
      if (managedIndex != -1) {
        return loadManagedClass(name.substring(0, managedIndex));
      }
      
      Resource sourceResource = resourceLocator.getSourceResource(name);
      if (sourceResource != null) {
        return RebelClassLoaderFactory.getRebelClassLoader(this.classLoader).defineRebelClass(name, sourceResource.getBytes(), 
          new ProtectionDomain(new CodeSource(sourceResource.toURL(), (Certificate[]) null), allPermissions));
      }
      
      // The proxy lookup runs when boot fallback is off, or when it is on and the locator has a
      // rebel source; otherwise the class is reported as not found here.
      if (!LogNames.isBootFallbackEnabled() || resourceLocator.hasRebelSource()) {
        Resource resource = findResource(name);
        if (resource != null) {
          Class cls = defineProxyClass(name, resource, null);
          return cls;
        }
      }
      
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace(new StringBuffer().append("Class '").append(name).append("' not found in classloader '").append(getName3()).append("'.").toString());
      }
      // Null, not an exception, tells the caller this runtime cannot supply the class.
      return null;
    } catch (ClassNotFoundException e) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace(new StringBuffer().append("Class '").append(name).append("' not found in classloader '").append(getName3()).append("'.").toString());
      }
      throw e;
    } catch (NoClassDefFoundError err) {
      throw err;
    } catch (ResourceNotFoundException rnf) {
      // When the resource failure wraps a ClassNotFoundException, that original exception is
      // logged and rethrown; otherwise a new one carries the message.
      final ClassNotFoundException cnf = (ClassNotFoundException)rnf.getCause();
      if (cnf != null) {
        RebelLog.error(cnf);
        throw cnf;
      } else {
        throw new ClassNotFoundException(rnf.getMessage());
      }
    } catch (final Throwable t) {
      // Any other failure is rethrown through ErrorWrapper.wrap, so this method declares only
      // ClassNotFoundException.
      throw ErrorWrapper.wrap(t);
    } finally {
      if (p != null) {
        p.stop();
      }
    }
  }
  
  public byte[] processReloadableClass(String name, byte[] bytes) {
    MethodProfiler p = MethodProfiler.start("processReloadableClass");
    try {
      // Names beginning with "$" and classes without a resource come back as the same array,
      // untransformed.
      if (name.startsWith("$")) {
        return bytes;
      }

      Resource resource = null;
      try {
        resource = findResource(name);
      } catch (ResourceNotFoundException ex) {}
      
      if (resource == null) {
        return bytes;
      }
      
      // Counted before transforming, so bytes of a class later skipped for a name mismatch are
      // counted too.
      MethodProfiler.bytesProcessed += bytes.length;
      
      Map methods = new HashMap();
      Map fields = new HashMap();

      byte[] newBytes;
      MethodProfiler p2 = MethodProfiler.start("transformProxyClass");
      try {
        newBytes = AccessFlags.transformClass(bytes, new InstrumentingClassSink(this, name, methods, fields), name, classLoader);
      } catch (ClassNameMismatchException classFilePatchError) {
        // The class bytes declare a different name than the one requested; leave them untouched.
        RebelLog.log(new StringBuffer().append(getName3()).append(" skipped instrumenting class '").append(name).append("' ").append("(wrong name: ").append(classFilePatchError.getWrongName()).append(")").toString());
        return bytes;
      } finally {
        if (p2 != null) {
          p2.stop();
        }
      }
      if (RebelLog.isEnabled()) {
        RebelLog.log(new StringBuffer().append(getName3()).append(" instrumented class '").append(name).append("' from  '").append(resource).append("'.").toString());
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace(describeClass(name, methods, fields));
        }
      }
      // The rebel class and the accessor are defined before the instrumented bytes are returned,
      // so they already exist when those bytes are defined and linked; package-info classes get
      // neither.
      if (!name.endsWith("package-info")) {
        defineRebelClass2(name);
        defineAccessor(name);
      }
      return newBytes;
    } finally {
      if (p != null) {
        p.stop();
      }
    }
  }
  
  public Class defineClass(String name, byte[] bytes, ProtectionDomain pd) {
    if (destroyed) {
      return null;
    }
    synchronized (getClassLoader()) {
      // The new bytes become the class's resource before the choice below, so both the proxy path
      // and the reload path read them.
      Resource resource = resourceLocator.defineResource(name, bytes);
      RebelLog.log(new StringBuffer().append(getName3()).append(" defined class '").append(name).append("'").toString());
      if (ReentrancyGuard.isActive()) {
        RebelLog.error(new IllegalStateException("Reflection monitor is active"));
      }
      try {
        if (getEntry(name.replace('.', '/')) == null) {
          return defineProxyClass(name, resource, pd);
        } else {
          ClassWatcher watcher = getClassManager(name);
          // A watcher whose resource is a ClassBytes2 keeps it; any other resource is replaced by
          // the bytes just defined.
          if (!(watcher.getResource() instanceof ClassBytes2)) {
            watcher.setClassResource(resource);
            RebelLog.log(new StringBuffer().append(getName3()).append(" changed class resource for class '").append(name).append("'").toString());
          }
          return reloadClass(name);
        }
      } catch (ClassNotFoundException e) {
        // The checked exception is wrapped because this method declares none.
        throw new RuntimeException(new StringBuffer().append("Could not (re)define class '").append(name).append("'").toString(), e);
      }
    }
  }

  private static Class runtimeClass;
  
  public String findReloadableClassResource(String resource) {
    if (!resource.endsWith(".class")) {
      return null;
    }
    String className = resource.substring(0, resource.length() - ".class".length());
    String result = null;
    if (className.equals(locatorClassName)) {
      // The resolved class is kept in a static field, so the lookup happens once per JVM; a
      // failure becomes NoClassDefFoundError.
      if (runtimeClass == null) {
        try {
          runtimeClass = Class.forName("com.talnolio.javarebel.al");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      result = runtimeClass.getName().replace('.', '/') + ".class";
    } else {
      // The name is cut at the first marker present, then checked for a resource; e.g.
      // "a/B$$A$1.class" becomes "a/B$$A$1", is cut to "a/B", and yields "a/B.class" if "a.B" has
      // a resource, otherwise the next marker is tried.
      for (int i = 0; i < markers.length; i++) {
        int index = className.indexOf(markers[i]);
        if (index != -1) {
          String realName = className.substring(0, index);
          if (hasResource(realName.replace('/', '.'))) {
            result = realName + ".class";
            break;
          }
        }
      }
    }
    if (RebelLog.isEnabled() && result != null) {
      RebelLog.log(new StringBuffer().append(getName3()).append(" found reloadable class resource '").append(result).append("' for resource '").append(resource).append("'.").toString());
    }
    return result;
  }
  
  private static final String[] markers = { "$$I", "$$A$", "$$M$" };

  public Object newAccessor(Class klass, boolean setAccessible) throws Throwable {
    // Holds the loader's monitor while the accessor is created, the same lock defineClass and
    // isReloading take.
    synchronized (getClassLoader()) {
      final ClassEntry ci = ClassRegistry2.forClass(klass);
      return ci.createAccessor(getClassLoader(), setAccessible);
    }
  }
  
  public void refreshModifiedClasses() {
    // The entries are copied under the map's lock; the resource lookups and logging run outside it.
    Object[] entries;
    synchronized (classManagers) {
      entries = classManagers.entrySet().toArray();
    }
    for (int i = 0; i < entries.length; i++) {
      Map.Entry e = (Map.Entry) entries[i];
      // Map keys are the values ConstantPool.intern returned for the class names; interning such a
      // key again gives the name back for the resource lookup.
      String name = ConstantPool.intern((Integer)e.getKey());
      ClassWatcher accessor = (ClassWatcher)e.getValue();
      Resource oldResource = accessor.getResource();
      Resource newResource = resourceLocator.getRebelResource(name);
      // A removed class is only reported; its watcher stays in the map with its old resource.
      if (newResource == null) {
        RebelLog.echoPrefix(new StringBuffer().append("Class '").append(name).append("' was removed.").toString());
      } else if (newResource.lastModified() > oldResource.lastModified()) {
        RebelLog.echoPrefix(new StringBuffer().append("Class '").append(name).append("' was updated.").toString());
        accessor.setClassResource(newResource);
      }
    }
  }
  
  private String describeClass(String name, Map methods, Map fields) {
    StringBuffer descr = new StringBuffer();
    descr.append(new StringBuffer().append("Class '").append(name).append("' has the following fields:\n").toString());
    // Fields and methods appear in the maps' iteration order, which HashMap does not fix.
    for (Iterator itr = fields.values().iterator(); itr.hasNext();) {
      FieldInfo fld = (FieldInfo)itr.next();
      descr.append("  ");
      descr.append(fld.toString());
      descr.append("\n");
    }
    descr.append("and the following methods:\n");
    for (Iterator itr = methods.values().iterator(); itr.hasNext();) {
      MethodDescriptor m = (MethodDescriptor)itr.next();
      descr.append("  ");
      descr.append(m.toString());
      descr.append("\n");
    }
    return descr.toString();
  }

  public void destroy() {
    // Set before logging and the destruction listeners run, so the guarded public methods already
    // return early while teardown is in progress.
    destroyed = true;
    RebelLog.log(new StringBuffer().append("Rebel runtime '").append(name).append("' destroyed.").toString());
    SDKIntegrationImpl.runDestructionListeners(getClassLoader());
  }

}
