package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Hooks for integrating class loaders and frameworks: loader registration, reloadable class and
 * resource lookup and bytecode processors.
 *
 * @see IntegrationFactory#getInstance()
 */
public interface Integration {

  /**
   * Makes the loader managed; its classes and resources are found through the source.
   */
  void registerClassLoader(ClassLoader loader, ClassResourceSource resourceSource);

  /**
   * Rereads the class path of a registered loader.
   */
  void reinitializeClassLoader(ClassLoader loader);

  void unregisterClassLoader(ClassLoader loader);

  /**
   * @param onlyManaged true to list only the rebel.xml locations
   * @return the URLs of a registered loader, or null if not registered
   */
  URL[] getRebelURLs(ClassLoader loader, boolean onlyManaged);

  /**
   * @return the reloadable class, or null if the loader is not registered
   */
  Class findReloadableClass(ClassLoader loader, String className) throws ClassNotFoundException;

  Class defineReloadableClass(ClassLoader loader, String className, byte[] bytecode, ProtectionDomain protectionDomain);

  /**
   * @return false if the class is not reloadable
   */
  boolean redefineReloadableClass(Class clazz, byte[] bytecode);

  /**
   * @return true if {@link #findResource} should be used instead of the loader's own lookup
   */
  boolean isResourceReplaced(ClassLoader loader, String resourceName);

  URL findResource(ClassLoader loader, String resourceName);

  Enumeration findResources(ClassLoader loader, String resourceName);

  /**
   * @return only the resources found in rebel.xml locations
   */
  Enumeration findRebelResources(ClassLoader loader, String resourceName);

  /**
   * Runs the processor for the class in every loader; dots or slashes may be used.
   */
  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  /**
   * Runs the processor for the class defined by the given loader or a loader below it.
   */
  void addIntegrationProcessor(ClassLoader loader, String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader loader, String[] classNames, ClassBytecodeProcessor processor);

  /**
   * Runs the processor for every class defined by the loader.
   */
  void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor);

  /**
   * Runs the processor for every class; with managedOnly only for managed classes.
   */
  void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean managedOnly);

  /**
   * Lets the class see reloaded members through reflection.
   */
  void makeTransparent(String className);

  void addClassLoaderDestructionListener(ClassLoader loader, ClassLoaderDestructionListener listener);

  /**
   * Clears the cleaner's cache after every class reload. The cleaner is held weakly.
   */
  default void addCacheCleaner(CacheCleaner cleaner) {
    final WeakReference ref = new WeakReference(cleaner);
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        CacheCleaner c = (CacheCleaner) ref.get();
        if (c == null) {
          ReloaderFactory.getInstance().removeClassReloadListener(this);
        } else {
          c.jrClearCache();
        }
      }

      public int priority() {
        return PRIORITY_CORE;
      }
    });
  }

  /**
   * @return the resources the loader has without rebel.xml replacement, never null; the default
   *   knows none
   */
  default Enumeration getTransparentResources(ClassLoader loader, String resourceName) {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

}
