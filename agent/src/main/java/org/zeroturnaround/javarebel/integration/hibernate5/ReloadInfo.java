/*
 * Keeps per-configuration caches of Hibernate metadata (bean descriptors, default access types,
 * property containers, callbacks, proxy factories, equals-override flags, parsed mapping XML, a
 * validator factory) and drops entries when the classes they describe are reloaded. Every public
 * static accessor resolves the current ReloadInfo through getReloadInfo, using the configuration
 * object from MonitoredResourceManager or the builder set on this thread by beginRebuild. When
 * neither is available, getters return null and putters do nothing. Putters for class-keyed data
 * register the class with the instance's ReloadListener, whose onClassEvent evicts that class from
 * every class-keyed cache, while mapping XML is invalidated through its file's MonitoredResource.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.FileResource;

@SuppressWarnings("unchecked")
public class ReloadInfo {
  /**
   * Holds one ReloadInfo per configuration or builder object; a builder's entry may also be stored
   * under the configuration seen during the rebuild, so both keys share one instance.
   */
  private static final Map<Object, ReloadInfo> map = new WeakIdentityHashMap();
  /**
   * Builder for this thread, visible to getReloadInfo from beginRebuild until endRebuild.
   */
  private static final ThreadLocal<Object> currentBuilder = new ThreadLocal();

  private final ReloadListener reloadListener = new ReloadListener();
  private final Map<Class<?>, Object> beanDescriptors = Collections.synchronizedMap(new HashMap(1));
  private final XmlCache xmlCache = new XmlCache();
  private final Map<Class<?>, Object> accessTypes = Collections.synchronizedMap(new HashMap(1));
  private final PropertyContainerCache propertyContainers = new PropertyContainerCache();
  private final CallbackCache callbacks = new CallbackCache();
  private final Map<Class<?>, Object> proxyFactories = Collections.synchronizedMap(new HashMap(1));
  private final Map<Class<?>, Boolean> overridesEquals = Collections.synchronizedMap(new HashMap(1));
  private volatile Object validatorFactory;
  private volatile boolean hasStaticMetamodelClass = false;

  /**
   * Pair with endRebuild on the same thread; until then, each lookup on this thread that finds no
   * configuration entry goes through the builder's entry.
   */
  public static void beginRebuild(Object builder) {
    currentBuilder.set(builder);
  }

  public static void endRebuild() {
    currentBuilder.remove();
  }

  /**
   * Checks in order: an entry already stored for the configuration; with no builder, a new entry
   * created under the map's lock and re-checked there so concurrent callers keep one instance;
   * with a builder, the builder's entry. Example: configuration C and no builder, the first call
   * stores C to a new R and later calls return R from the first lookup. Returns null with neither
   * configuration nor builder, or when the builder has no entry.
   */
  private static ReloadInfo getReloadInfo() {
    Object conf = MonitoredResourceManager.getConf();
    if (conf != null) {
      ReloadInfo ri = (ReloadInfo)map.get(conf);
      if (ri != null) return ri;
    }
    Object current = currentBuilder.get();
    if ((conf == null) && (current == null)) return null;
    if (current == null) {
      ReloadInfo ri = new ReloadInfo();
      synchronized (map) {
        ReloadInfo old = (ReloadInfo)map.get(conf);
        if (old == null) map.put(conf, ri); else {
          ri = old;
        }
      }
      return ri; }
    ReloadInfo ri = (ReloadInfo)map.get(current);
    // Storing the builder's entry under the configuration lets later calls without a builder find
    // it at the first lookup.
    if ((ri != null) && (conf != null)) map.put(conf, ri);
    return ri;
  }

  public static Object getValidatorFactory() {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return ri.validatorFactory;
  }

  public static void setValidatorFactory(Object validatorFactory) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.validatorFactory = validatorFactory;
  }

  public static Object getBeanDescriptor(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return ri.beanDescriptors.get(clazz);
  }

  public static void putBeanDescriptor(Class<?> clazz, Object beanDescriptor) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    // Registering the class with the listener means its onClassEvent will evict this entry when
    // the class is reloaded.
    ri.reloadListener.add(clazz);
    ri.beanDescriptors.put(clazz, beanDescriptor);
  }

  public static Object getCachedMapping(File xmlFile) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return ri.xmlCache.get(xmlFile);
  }

  public static void putCachedMapping(File xmlFile, Object mappingXml) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.xmlCache.put(xmlFile, mappingXml);
  }

  public static Object getDefaultAccessType(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return ri.accessTypes.get(clazz);
  }

  public static void putDefaultAccessType(Class<?> clazz, Object accessType) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.reloadListener.add(clazz);
    ri.accessTypes.put(clazz, accessType);
  }

  public static Object getPropertyContainer(Class<?> type, Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return ri.propertyContainers.get(type, clazz);
  }

  public static void putPropertyContainer(Class<?> type, Class<?> clazz, Object propertyContainer) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.propertyContainers.put(type, clazz, propertyContainer);
  }

  /**
   * With no ReloadInfo this returns true, the same answer as after foundStaticMetamodelClass;
   * nothing here resets the flag to false.
   */
  public static boolean hasStaticMetamodelClass()
  {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return true;
    return ri.hasStaticMetamodelClass;
  }

  public static void foundStaticMetamodelClass() {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.hasStaticMetamodelClass = true;
  }

  public static Object getCallbacks(Class<?> clazz, Object callbackType) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return ri.callbacks.get(clazz, callbackType);
  }

  public static void putCallbacks(Class<?> clazz, Object callbackType, Object callbacks) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.callbacks.put(clazz, callbackType, callbacks);
  }

  public static Object getProxyFactory(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return ri.proxyFactories.get(clazz);
  }

  public static void putProxyFactory(Class<?> clazz, Object proxyFactory) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.reloadListener.add(clazz);
    ri.proxyFactories.put(clazz, proxyFactory);
  }

  public static Boolean getOverridesEquals(Class<?> clazz) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return null;
    return (Boolean)ri.overridesEquals.get(clazz);
  }

  public static void putOverridesEquals(Class<?> clazz, Boolean b) {
    ReloadInfo ri = getReloadInfo();
    if (ri == null) return;
    ri.reloadListener.add(clazz);
    ri.overridesEquals.put(clazz, b);
  }

  /**
   * Stores each mapping object with a MonitoredResource created at put time; get returns null once
   * that resource reports the file modified, so the caller parses again and its put replaces the
   * stale entry.
   */
  static class XmlCache
  {
    private final Map<File, Data> map = Collections.synchronizedMap(new HashMap(1));

    Object get(File xmlFile) {
      ReloadInfo.XmlCache.Data d = (ReloadInfo.XmlCache.Data)this.map.get(xmlFile);
      if (d == null) return null;
      if (d.mr.modified()) return null;
      return d.mappingXml;
    }

    void put(File xmlFile, Object mappingXml) {
      MonitoredResource mr = new MonitoredResource(new FileResource(xmlFile));
      this.map.put(xmlFile, new Data(mr, mappingXml));
    }

    static class Data {
      final MonitoredResource mr;
      final Object mappingXml;

      Data(MonitoredResource mr, Object mappingXml)
      {
        this.mr = mr;
        this.mappingXml = mappingXml;
      }
    }
  }

  /**
   * Registers each class handed to add for reload events once, and on any event removes that class
   * from every class-keyed cache of the enclosing ReloadInfo.
   */
  class ReloadListener implements ClassEventListener {
    private final Set<Class<?>> knownClasses = Collections.synchronizedSet(new HashSet());
    /**
     * Registered with the reloader in place of this, wrapped by WeakUtil.weak.
     */
    private final ClassEventListener weakListener = (ClassEventListener)WeakUtil.weak(this);

    private void add(Class<?> clazz) {
      // Set.add returns false for a class already known, so a duplicate registers no second
      // listener.
      if (!this.knownClasses.add(clazz)) return;
      ReloaderFactory.getInstance().addHierarchyReloadListener(clazz, this.weakListener);
    }

    /**
     * The event type is ignored, so every event for klass clears its entries; the XML cache and
     * the validator factory are not touched.
     */
    public void onClassEvent(int eventType, Class<?> klass) throws Exception
    {
      ReloadInfo.this.beanDescriptors.remove(klass);
      ReloadInfo.this.accessTypes.remove(klass);
      // Removes the whole inner map, so every type cached for klass goes at once.
      ReloadInfo.this.propertyContainers.propetyContainers.remove(klass);
      ReloadInfo.this.callbacks.callbacks.remove(klass);
      ReloadInfo.this.overridesEquals.remove(klass);
      ReloadInfo.this.proxyFactories.remove(klass);
    }

    public int priority()
    {
      return 100;
    }
  }

  /**
   * Two-level cache: the outer key is the owning class, the inner key the type.
   */
  class PropertyContainerCache {
    private final Map<Class<?>, Map<Class<?>, Object>> propetyContainers = Collections.synchronizedMap(new HashMap(1));

    Map<Class<?>, Object> getMap(Class<?> clazz) {
      // Checking and creating under the outer map's lock gives concurrent callers the same inner
      // map, so no put is lost to a replaced map; get also creates an empty one.
      synchronized (this.propetyContainers) {
        Map map = (Map)this.propetyContainers.get(clazz);
        if (map == null) {
          map = Collections.synchronizedMap(new HashMap(1));
          this.propetyContainers.put(clazz, map);
        }
        return map;
      }
    }

    Object get(Class<?> type, Class<?> clazz) {
      return getMap(clazz).get(type);
    }

    void put(Class<?> type, Class<?> clazz, Object propetyContainer) {
      // Only a store with no previous value for this type calls add, and add itself ignores
      // classes already known.
      if (getMap(clazz).put(type, propetyContainer) == null)
        ReloadInfo.this.reloadListener.add(clazz);
    }
  }

  /**
   * Same layout as PropertyContainerCache, with the callback type as inner key; a reloaded class
   * loses all its callback types together.
   */
  class CallbackCache
  {
    private final Map<Class<?>, Map<Object, Object>> callbacks = Collections.synchronizedMap(new HashMap(1));

    Map<Object, Object> getMap(Class<?> clazz) {
      synchronized (this.callbacks) {
        Map map = (Map)this.callbacks.get(clazz);
        if (map == null) {
          map = Collections.synchronizedMap(new HashMap(1));
          this.callbacks.put(clazz, map);
        }
        return map;
      }
    }

    Object get(Class<?> clazz, Object callbackType) {
      return getMap(clazz).get(callbackType);
    }

    void put(Class<?> clazz, Object callbackType, Object callbacks) {
      if (getMap(clazz).put(callbackType, callbacks) == null)
        ReloadInfo.this.reloadListener.add(clazz);
    }
  }
}
