/*
 * Registers bytecode processors from plug-ins and runs them when classes are loaded, and passes
 * class loader lifecycle and resource requests on to the runtime registered for each loader.
 * Processors live in static maps keyed globally, per loader, per class name, or per loader and
 * class name; runBytecodeProcessors chains them in a fixed order, each stage receiving the
 * previous stage's bytes. Class-specific registrations pass a grey-list check that requires a
 * signed caller for listed names. Destruction listeners are kept per loader and fired once by
 * runDestructionListeners, which drops them.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.RuntimeInstall;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * JRebel integration SDK entry point.
 */
public class SDKIntegrationImpl implements Integration {

  /**
   * The per-loader maps are WeakHashMaps, so their entries go once the loader is collected. The maps
   * are synchronized, since classes load on several threads while plug-ins register processors.
   * Class-name keys are always slash-separated, for example "a/b/C".
   */
  private static final List managedCbpList = new ModCountList();
  /**
   * Processors applied to every class of every loader.
   */
  private static final List cbpList = new ModCountList();
  /**
   * Loader to a list of processors applied to every class that loader defines.
   */
  private static final Map cbpListLocal = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Class name to processors applied to that class in any loader.
   */
  private static final Map cbpListMap = Collections.synchronizedMap(new HashMap());
  /**
   * Loader to an inner map of class name to processors, applied only for that loader and its
   * children.
   */
  private static final Map cbpListMapLocal = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Get-or-create for registration, synchronized so that one key never gets two lists;
   * runBytecodeProcessors reads the maps with plain get and never creates entries.
   */
  private static synchronized List getBytecodeProcessorList(String className) {
    List l = (List) cbpListMap.get(className);
    if (l == null) {
      l = new ModCountList();
      cbpListMap.put(className, l);
    }
    return l;
  }

  private static synchronized List getBytecodeProcessorList(ClassLoader loader) {
    List l = (List) cbpListLocal.get(loader);
    if (l == null) {
      l = new ModCountList();
      cbpListLocal.put(loader, l);
    }
    return l;
  }

  private static synchronized List getBytecodeProcessorList(ClassLoader loader, String className) {
    Map m = (Map) cbpListMapLocal.get(loader);
    if (m == null) {
      // The inner map is itself synchronized because runBytecodeProcessors reads it without
      // holding this class's lock.
      m = Collections.synchronizedMap(new HashMap());
      cbpListMapLocal.put(loader, m);
    }

    List l = (List) m.get(className);
    if (l == null) {
      l = new ModCountList();
      m.put(className, l);
    }
    return l;
  }

  /**
   * @see Integration#registerClassLoader(ClassLoader, ClassResourceSource)
   */
  public void registerClassLoader(ClassLoader loader, ClassResourceSource resourceSource) {
    RebelBootstrap.registerRebelClassLoader(loader, resourceSource);
  }

  /**
   * @see Integration#reinitializeClassLoader(ClassLoader)
   */
  public void reinitializeClassLoader(ClassLoader loader) {
    // Loaders without a registered runtime are not handled: this and the methods below return
    // nothing, null or false for them.
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return;

    cr.getResourceLocator().reinitialize();
  }

  /**
   * @see Integration#unregisterClassLoader(ClassLoader)
   */
  public void unregisterClassLoader(ClassLoader loader) {
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return;

    cr.destroy();
  }

  /**
   * @see Integration#getRebelURLs
   */
  public URL[] getRebelURLs(ClassLoader loader, boolean onlyManaged) {
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return null;

    return cr.getResourceLocator().getURLs(onlyManaged);
  }

  /**
   * @see Integration#findReloadableClass
   */
  public Class findReloadableClass(ClassLoader loader, String className) throws ClassNotFoundException {
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return null;

    return cr.loadReloadableClass(className);
  }

  /**
   * @see Integration#defineReloadableClass
   */
  public Class defineReloadableClass(ClassLoader loader, String className, byte [] bytecode, ProtectionDomain protectionDomain) {
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return null;

    return cr.defineClass(className, bytecode, protectionDomain);
  }

  /**
   * @see Integration#redefineReloadableClass
   */
  public boolean redefineReloadableClass(Class clazz, byte [] bytecode) {
    // Only classes of a loader with a runtime, and for which the runtime's isRebelClass holds, are
    // redefined; the new bytecode is defined under the class's dotted name with a null protection
    // domain.
    RebelRuntime cr = ClassRegistry2.getRuntime(clazz.getClassLoader());
    if (cr == null) return false;

    if (!cr.isRebelClass(clazz)) return false;

    ClassHierarchyUtil.initClass(clazz);
    cr.defineClass(clazz.getName(), bytecode, null);

    return true;
  }

  /**
   * @see Integration#isResourceReplaced
   */
  public boolean isResourceReplaced(ClassLoader loader, String resourceName) {
    // Answers false without consulting the locator while ReentrancyGuard reports resource handling
    // as active.
    if (ReentrancyGuard.isResourceActive()) return false;

    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return false;

    return cr.getResourceLocator().isResourceReplaced(resourceName);
  }

  /**
   * @see Integration#findResource
   */
  public URL findResource(ClassLoader loader, String resourceName) {
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return null;

    return cr.getResourceLocator().findResource(resourceName);
  }

  /**
   * @see Integration#findResources
   */
  public Enumeration findResources(ClassLoader loader, String resourceName) {
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return null;

    return cr.getResourceLocator().findResources(resourceName);
  }

  /**
   * @see Integration#findRebelResources
   */
  public Enumeration findRebelResources(ClassLoader loader, String resourceName) {
    RebelRuntime cr = ClassRegistry2.getRuntime(loader);
    if (cr == null) return null;

    return cr.getResourceLocator().findRebelResources(resourceName);
  }

  /**
   * Names are compared in dotted form, since every caller converts slashes to dots first; names
   * not on the grey list pass with no further check.
   */
  private void checkGreyList(String className) {
    if (!GreyList.names.contains(className)) {
      return;
    }

    // The fixed index 4 counts frames from the stack capture, so it depends on checkGreyList being
    // reached through the same number of calls; a helper inserted between a public entry point and
    // this method would shift which class is checked.
    Class[] stack = StackTracer.getStackClasses();
    if (stack.length < 5) {
      throw new SecurityException();
    }

    // the calling plugin class
    String clazzName = stack[4].getName();
    RebelLog.traceCrypt("Plugin '" + clazzName + "' accessing greylisted class '" + className + "'.");

    // An unsigned caller gets a SecurityException, and since every caller checks before adding,
    // the processor is never registered.
    if (!SignatureVerifier2.isSigned(clazzName)) {
      throw new SecurityException("Only signed plugins can change '" + className + "'.");
    }
  }

  /**
   * Registers a bytecode processor for the given class.
   * <p>
   * The class name may use dots or slashes as separators.
   *
   * @see Integration#addIntegrationProcessor(String, ClassBytecodeProcessor)
   */
  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    // The name is normalized twice: dots for the grey-list check, slashes for the map key; e.g.
    // "a/b/C" is checked as "a.b.C" and stored under "a/b/C".
    className = className.replace('/', '.');
    checkGreyList(className);

    getBytecodeProcessorList(className.replace('.', '/')).add(processor);
  }

  /**
   * @see Integration#addIntegrationProcessor(ClassLoader, String, ClassBytecodeProcessor)
   */
  public void addIntegrationProcessor(ClassLoader loader, String className, ClassBytecodeProcessor processor) {
    className = className.replace('/', '.');
    checkGreyList(className);

    getBytecodeProcessorList(loader, className.replace('.', '/')).add(processor);
  }

  /**
   * @see Integration#addIntegrationProcessor(String[], ClassBytecodeProcessor)
   */
  public void addIntegrationProcessor(String [] classNames, ClassBytecodeProcessor processor) {
    // Each name is checked just before its own add, so a SecurityException on the third name
    // leaves the first two registered.
    for (int i = 0; i < classNames.length; i++) {
      checkGreyList(classNames[i].replace('/', '.'));
      getBytecodeProcessorList(classNames[i].replace('.', '/')).add(processor);
    }
  }

  /**
   * @see Integration#addIntegrationProcessor(ClassLoader, String[], ClassBytecodeProcessor)
   */
  public void addIntegrationProcessor(ClassLoader loader, String [] classNames, ClassBytecodeProcessor processor) {
    for (int i = 0; i < classNames.length; i++) {
      checkGreyList(classNames[i].replace('/', '.'));
      getBytecodeProcessorList(loader, classNames[i].replace('.', '/')).add(processor);
    }
  }

  /**
   * @see Integration#addIntegrationProcessor(ClassLoader, ClassBytecodeProcessor)
   */
  public void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor) {
    // Loader-wide and global registrations name no class, so they skip the grey-list check.
    getBytecodeProcessorList(loader).add(processor);
  }

  /**
   * @see Integration#addIntegrationProcessor(ClassBytecodeProcessor, boolean)
   */
  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean managedOnly) {
    // managedOnly processors go to managedCbpList, which only processManagedClass reads;
    // runBytecodeProcessors never runs them.
    if (managedOnly) {
      managedCbpList.add(processor);
    } else {
      cbpList.add(processor);
    }
  }

  /**
   * Method for running all byte code processors.
   * Can be used by the framework integrations
   *
   * @param loader current classloader
   * @param className class name
   * @param byteCode original class byte code
   * @param isReloadable whether the reloadable class processing is run as well
   * @return processed byte code
   */
  public static byte[] runBytecodeProcessors(ClassLoader loader, String className, byte[] byteCode, boolean isReloadable) {
    // While instrumentation of this class is already active, the bytes are returned untouched, so
    // a processor loading classes cannot re-enter processing of the same class.
    if (ReentrancyGuard.isInstrumentActive(className)) return byteCode;

    MethodProfiler profiler = MethodProfiler.start("runBytecodeProcessors");
    try {
      // Order: global, then loader-wide, then class-specific global, then class-specific per
      // loader (registered with the loader or one of its parents, whose classes the processor's
      // code uses); each stage sees the previous output. className must be slash-separated to match
      // the registered keys, and only the class-specific stages are recorded in TraceRecorder.
      byteCode = runProcessors(loader, className, byteCode, cbpList, false);
      byteCode = runProcessors(loader, className, byteCode, (List) cbpListLocal.get(loader), false);

      byteCode = runProcessors(loader, className, byteCode, (List) cbpListMap.get(className), true);
      // Walks from the given loader up through its parents to the null parent, child first, and
      // always passes the original loader to the processors.
      for (ClassLoader l = loader; l != null; l = l.getParent()) {
        Map m = (Map) cbpListMapLocal.get(l);
        if (m != null) {
          byteCode = runProcessors(loader, className, byteCode, (List) m.get(className), true);
        }
      }

      // Reloadable processing runs last among the processor stages and takes the dotted class
      // name, unlike the slash-separated keys above.
      if (isReloadable) {
        RebelRuntime cr = ClassRegistry2.getRuntime(loader);
        if (cr != null) {
          byteCode = cr.processReloadableClass(className.replace('/', '.'), byteCode);
        }
      }

      if (!LogNames.isQuiet() && !RuntimeInstall.premain_called) {
        byteCode = AccessFlags.transform(byteCode, new DefaultBytecodeProcessor());
      }

      return byteCode;
    } finally {
      // start may return null, for example when no profile is being taken, hence the check.
      if (profiler != null) profiler.stop();
    }
  }

  private static byte[] runProcessors(ClassLoader loader, String className, byte[] byteCode, List processors, boolean record) {
    // A null list means nothing was registered for that key, and the input passes through.
    if (processors == null) return byteCode;

    for (Iterator iter = processors.iterator(); iter.hasNext();) {
      ClassBytecodeProcessor proc = (ClassBytecodeProcessor) iter.next();
      byteCode = runProcessor(loader, className, byteCode, proc, record);
    }
    return byteCode;
  }

  private static byte[] runProcessor(ClassLoader loader, String className, byte[] byteCode, ClassBytecodeProcessor proc, boolean record) {
    byte[] processedCode = proc.process(loader, className, byteCode);
    // A null result or the same array counts as no change: the previous bytes are kept and nothing
    // is logged or recorded; e.g. a processor returning its input array leaves no trace entry.
    if (processedCode != null && processedCode != byteCode) {
      byteCode = processedCode;
      if (record) {
        TraceRecorder.record("Class:" + className);
      }
      if (RebelLog.isEnabled()) {
        RebelLog.log("Class '" + className + "' processed by '" + MiscUtil.identityToString(proc.getClass()) + "'.");
      }
    }
    return byteCode;
  }

  public static byte[] processManagedClass(ClassLoader loader, String className, byte[] byteCode) {
    // Empty list: the input array is returned without iterating.
    if (managedCbpList.size() == 0) {
      return byteCode;
    }

    byte[] processedCode = byteCode;
    for (Iterator it = managedCbpList.iterator(); it.hasNext();) {
      ClassBytecodeProcessor proc = (ClassBytecodeProcessor) it.next();
      // Each processor's return value goes on to the next one as it is, with no null or
      // unchanged-array handling and no logging.
      processedCode = proc.process(loader, className, processedCode);
    }

    return processedCode;
  }

  /**
   * Make class transparent.
   *
   * @see Integration#makeTransparent(String)
   */
  public void makeTransparent(String className) {
    // Goes through addIntegrationProcessor, so the grey-list check applies, and the name may be
    // dotted or slashed.
    addIntegrationProcessor(className, new TransparentProcessor(new TransparentAdapter(this)));
  }

  /* ************************************************************************
   * Destruction listeners.
   * ************************************************************************
   */

  private static final Map destructionListeners = Collections.synchronizedMap(new WeakHashMap());

  /**
   * A LinkedHashSet keeps listeners in registration order and drops duplicates; its add returns
   * false for a duplicate, so only new listeners are logged.
   */
  private static synchronized Collection getDestructionListenersList(ClassLoader loader) {
    Collection l = (Collection) destructionListeners.get(loader);
    if (l == null) {
      l = new LinkedHashSet();
      destructionListeners.put(loader, l);
    }
    return l;
  }

  /**
   * @see Integration#addClassLoaderDestructionListener
   */
  public void addClassLoaderDestructionListener(ClassLoader loader, ClassLoaderDestructionListener listener) {
    // A null loader is ignored, even though the WeakHashMap would accept a null key.
    if (loader == null) {
      return;
    }

    if (getDestructionListenersList(loader).add(listener)) {
      if (RebelLog.isEnabled()) {
        RebelLog.log("Registered destruction listener '" + MiscUtil.identityToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
      }
    }
  }

  /**
   * Fire destruction listeners for a class loader.
   *
   * @param loader class loader
   */
  public static void runDestructionListeners(ClassLoader loader) {
    // Removing the set before firing makes each registration fire at most once; listeners added
    // for the loader afterwards start a new set.
    Collection listeners = (Collection) destructionListeners.remove(loader);
    if (listeners == null) {
      return;
    }

    for (Iterator iter = listeners.iterator(); iter.hasNext();) {
      ClassLoaderDestructionListener listener = (ClassLoaderDestructionListener) iter.next();
      // Each listener gets its own try, so one that throws does not stop the others.
      try {
        listener.onDestroy(loader);
      } catch (Throwable t) {
        RebelLog.echoPrefix("An error occured in a " + LogNames.getProductName() + " plugin while handling a class loader destroy event:");
        RebelLog.errorEcho(t);
      }
    }
  }

}
