package com.talnolio.javarebel;

import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Reloader;

/**
 * SDKReloader implementation.
 */
public class SDKReloaderImpl implements Reloader {

  /**
   * reloadListeners holds both listeners and References to listeners; loadListeners holds only
   * listeners.
   */
  private static List reloadListeners = Collections.synchronizedList(new ArrayList());
  private static List loadListeners = Collections.synchronizedList(new ArrayList());
  /** WeakReferences to the Runnables of addBeforeReloadCheck, and the tick they last ran at. */
  private static List beforeReloadChecks = Collections.synchronizedList(new ArrayList());
  private static volatile int beforeReloadCheckTick = Clock.counter;

  /**
   * @see Reloader#isReloadEnabled
   */
  public boolean isReloadEnabled() {
    return LogNames.isReloadEnabled();
  }

  /**
   * @see Reloader#isReloadableClass(Class)
   */
  public boolean isReloadableClass(Class clazz) {
    if (ClassRegistry2.getRuntimeOf(clazz) == null) return false;

    return ClassRegistry2.isReloadableClass(clazz);
  }

  /**
   * @see Reloader#isReloadingClass(Class)
   */
  public boolean isReloadingClass(Class clazz) {
    RebelRuntime cr = ClassRegistry2.getRuntimeOf(clazz);
    if (cr == null) return false;

    return cr.isReloading(clazz);
  }

  /**
   * @see Reloader#checkAndReload(Class)
   */
  public boolean checkAndReload(Class clazz) {
    if (clazz == null) return false; // e.g. the configuration class of a bean defined in XML
    if (beforeReloadCheckTick != Clock.counter) {
      beforeReloadCheckTick = Clock.counter;
      for (Iterator iter = Arrays.asList(beforeReloadChecks.toArray()).iterator(); iter.hasNext();) {
        Reference ref = (Reference) iter.next();
        Runnable check = (Runnable) ref.get();
        if (check != null) check.run(); else beforeReloadChecks.remove(ref);
      }
    }
    // A non-reloadable proxy is checked through the types it is built on: a JDK proxy through its
    // interfaces, Javassist and CGLIB proxies through their superclass. Each of these recurses
    // into checkAndReload.
    if (!isReloadableClass(clazz)) {
      if (ClassRegistry2.isJdkProxy(clazz)) {
        return checkAndReloadJdkProxy(clazz);

      } else if (ClassRegistry2.isJavassistProxy(clazz)) {
        return checkAndReloadJavassisProxy(clazz);

      } else if (ClassRegistry2.isCglibProxy(clazz)) {
        return checkAndReloadCglibProxy(clazz);

      }
      return false;

    } else {
      try {
        return ClassRegistry2.checkAndReloadClass(clazz);
      } catch (ClassNotFoundException e) {
        // checkAndReload declares no checked exception, so the ClassNotFoundException is rethrown
        // wrapped.
        throw ErrorWrapper.wrap(e);
      }
    }
  }

  /**
   * Check the validity of all jdk dynamic proxy interfaces.
   * Tests each interface explicitly.
   *
   * @param clazz class to check
   * @return true -> class changed
   */
  private boolean checkAndReloadJdkProxy(Class clazz) {
    boolean changed = false;
    Class[] clazzInterfaces = clazz.getInterfaces();
    for (int i = 0; i < clazzInterfaces.length; i++) {
      // The non-short-circuit |= makes every interface get checked, even after one has reported a
      // change.
      changed |= checkAndReload(clazzInterfaces[i]);
    }

    return changed;
  }

  /**
   * Check if the proxy's superclass has changed.
   *
   * @param clazz proxy class
   * @return true -> class changed
   */
  private boolean checkAndReloadJavassisProxy(Class clazz) {
    return checkAndReload(clazz.getSuperclass());
  }

  private boolean checkAndReloadCglibProxy(Class clazz) {
    return checkAndReload(clazz.getSuperclass());
  }

  /**
   * @see Reloader#addReloadCheckListener(Class,ReloadCheckListener)
   */
  public void addReloadCheckListener(Class clazz, ReloadCheckListener listener) {
    if (!isReloadableClass(clazz)) return;

    ClassRegistry2.setReloadCheckListener(clazz, listener);
  }

  /**
   * @see Reloader#addBeforeReloadCheck(Runnable)
   */
  public void addBeforeReloadCheck(Runnable check) {
    beforeReloadChecks.add(new java.lang.ref.WeakReference(check));
  }

  /* ************************************************************************
   * Reload listeners.
   * ************************************************************************
   */

  /**
   * Runs all ClassEventListeners that have been placed in the
   * reloadListeners list; cleared references are removed.
   *
   * @param clazz class which was reloaded
   */
  static void fireReloadListeners(Class clazz) {
    // Need to copy first, as otherwise a listener that removes itself will
    // get a ConcurrentModificationException
    for (Iterator iter = Arrays.asList(reloadListeners.toArray()).iterator(); iter.hasNext();) {
      Object entry = iter.next();
      ClassEventListener cel = unwrapCELRef(entry);
      if (cel != null) {
        try {
          cel.onClassEvent(1, clazz);
          if (RebelLog.isTraceEnabled()) {
            RebelLog.trace("ClassEventListener.EVENT_RELOADED for class '" + clazz.getName() + "' for listener '" + cel.getClass().getName() + "'.");
          }
        } catch (Throwable t) {
          RebelLog.echoPrefix("An error occured in a " + LogNames.getProductName() + " plugin while handling a class reload event:");
          RebelLog.errorEcho(t);

          if (LogNames.isDebug()) {
            ErrorWrapper.wrap(t);
          }
        }
      } else {
        // Entries whose Reference was cleared are dropped while firing, so they are not tried
        // again.
        reloadListeners.remove(entry);
      }
    }
  }

  /**
   * Fire loaders, should not fail in correct implementation.
   *
   * @param clazz class which was loaded
   */
  static void fireLoadListeners(Class clazz) {
    // Skips the snapshot copy when no load listener is registered.
    if (loadListeners.size() == 0) {
      return;
    }

    // One try surrounds the whole loop, so a throwing load listener stops the later ones for this
    // class. Reload listeners, by contrast, are isolated one by one.
    try {
      for (Iterator iter = Arrays.asList(loadListeners.toArray()).iterator(); iter.hasNext();) {
        ClassEventListener cel = (ClassEventListener) iter.next();
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace("ClassEventListener.EVENT_LOADED for class '" + clazz.getName() + "' for listener '" + cel.getClass().getName() + "'.");
        }
        cel.onClassEvent(0, clazz);
      }
    } catch (Throwable t) {
      RebelLog.echoPrefix("An error occured in a " + LogNames.getProductName() + " plugin while handling a class load event:");
      RebelLog.errorEcho(t);
    }
  }

  /**
   * @see Reloader#addClassReloadListener(ClassEventListener)
   */
  public void addClassReloadListener(ClassEventListener listener) {
    // Add and sort happen under the list's own lock, so other synchronized list operations never
    // see it unsorted. The comparator receives both listeners and References.
    synchronized (reloadListeners) {
      reloadListeners.add(listener);
      Collections.sort(reloadListeners, new ListenerOrderComparator());
    }
  }

  /**
   * @see Reloader#addClassReloadListener(Reference)
   */
  public void addClassReloadListener(Reference listener) {
    synchronized (reloadListeners) {
      reloadListeners.add(listener);
      Collections.sort(reloadListeners, new ListenerOrderComparator());
    }
  }

  /**
   * @see Reloader#removeClassReloadListener(ClassEventListener)
   */
  public void removeClassReloadListener(ClassEventListener listener) {
    // Removes by equality, so a listener registered through a Reference is not matched here; such
    // an entry leaves only when its reference is cleared.
    reloadListeners.remove(listener);
  }

  /**
   * @see Reloader#removeClassReloadListener(Reference)
   */
  public void removeClassReloadListener(Reference listener) {
    // no-op
  }

  /* ************************************************************************
   * Load listeners.
   * ************************************************************************
   */

  /**
   * @see Reloader#addClassLoadListener(ClassEventListener)
   */
  public void addClassLoadListener(ClassEventListener listener) {
    synchronized (loadListeners) {
      loadListeners.add(listener);
      Collections.sort(loadListeners, new ListenerOrderComparator());
    }
  }

  /**
   * @see Reloader#removeClassLoadListener(ClassEventListener)
   */
  public void removeClassLoadListener(ClassEventListener listener) {
    loadListeners.remove(listener);
  }

  /* ************************************************************************
   * Reinitializers.
   * ************************************************************************
   */

  /**
   * Increments the check counter to force a reload check.
   */
  public void forceCheck() {
    Clock.counter++;
  }

  /**
   * Run static initializer on class.
   *
   * @see Reloader#reinitClass
   */
  public void reinitClass(Class clazz) {
    // Classes without a registry entry are ignored.
    ClassEntry ci = ClassRegistry2.getClassEntry(clazz);
    if (ci == null) return;

    ReentrancyGuard.enter();
    Method m;
    try {
      // a managed version holds the newest static initializer (see ManagedClassSink)
      m = (ci.hasVersions() ? ci.getVersionClass() : ci.getLoadedClass()).getDeclaredMethod("__rebel_clinit");
    } catch (Exception e) {
      RebelLog.error(e);
      return;
    } finally {
      ReentrancyGuard.exit();
    }

    ReentrancyGuard.enterInvoke();
    try {
      // __rebel_clinit is invoked as a static method. If lookup or invocation fails, the error is
      // logged and the method returns before updateState.
      m.invoke(null);
    } catch (Exception e) {
      RebelLog.error(e);
      return;
    } finally {
      ReentrancyGuard.exitInvoke();
    }

    RebelLog.echoPrefix("Reinitialized class '" + clazz.getName() + "'.");
    // The entry state is updated only after a successful reinitialization.
    ci.updateState(false);
  }

  /**
   * Exec static initializer in class when given class is reloaded.
   * @see Reloader#reinitOnReload
   */
  public void reinitOnReload(String className) {
    addClassReloadListener(new ReinitListener(this, className));
  }

  /**
   * Unwrap listener.
   *
   * @param listener listener or reference to one
   * @return the listener, or null if the reference was cleared
   */
  static ClassEventListener unwrapCELRef(Object listener) {
    if (listener instanceof Reference) {
      // A cleared Reference yields null, which fireReloadListeners treats as a dead entry.
      return (ClassEventListener) ((Reference) listener).get();
    } else {
      return (ClassEventListener) listener;
    }
  }

}
