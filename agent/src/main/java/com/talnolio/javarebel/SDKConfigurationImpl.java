/*
 * Holds configuration for plug-ins: property lookups delegated to RebelConfig, a growing array of
 * monitored directories, and four include/exclude filter lists that together decide whether a
 * class is managed. isManagedClass consults exclude filters before include filters and falls back
 * to false when none match. Each filter list is a synchronized wrapper, so registration and
 * lookups can run on different threads. getClassResource resolves a class through the runtime
 * registered for its loader.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.Resource;

/**
 * Configuration entry point for the SDK users.
 */
public class SDKConfigurationImpl implements Configuration {

  public String getProperty(String key) {
    return RebelConfig.getProperty(key);
  }

  public boolean getBoolean(String key) {
    return RebelConfig.getBooleanProperty(key);
  }

  /* ************************************************************************
   * Developer directories.
   * ************************************************************************
   */

  private volatile File[] dirs = new File[0];

  /**
   * @see Configuration#addMonitoredDir
   */
  public synchronized void addMonitoredDir(File dir) {
    // Copy-on-write: a new array one slot longer replaces the old one, and the volatile write
    // publishes it whole, so readers never lock and never see a half-filled array; e.g. two dirs
    // become a new three-element array. synchronized stops two concurrent adds from copying the
    // same old array and losing one entry.
    File[] newDirs = new File[dirs.length + 1];
    System.arraycopy(dirs, 0, newDirs, 0, dirs.length);
    newDirs[dirs.length] = dir;
    dirs = newDirs;
  }

  /**
   * @see Configuration#getMonitoredDirs
   */
  public File[] getMonitoredDirs() {
    // Returns the current array itself; later adds replace the field rather than change this
    // array.
    return dirs;
  }


  /* ************************************************************************
   * Managed module filters.
   * ************************************************************************
   */

  private final List includeManagedIdentityFilters = Collections.synchronizedList(new ArrayList());
  private final List excludeManagedIdentityFilters = Collections.synchronizedList(new ArrayList());
  private final List includeManagedFilters = Collections.synchronizedList(new ArrayList());
  private final List excludeManagedFilters = Collections.synchronizedList(new ArrayList());

  /**
   * Result used when no filter matches.
   */
  private final static boolean DEFAULT_IS_MANAGED = false;

  /**
   * Remove all defined filters.
   */
  public void clearManagedFilters() {
    includeManagedIdentityFilters.clear();
    excludeManagedIdentityFilters.clear();
    includeManagedFilters.clear();
    excludeManagedFilters.clear();
  }

  /**
   * @see Configuration#addIncludeManagedFilter(ClassIdentityFilter)
   */
  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    // Filters stay in registration order, and isManagedClass tests them in that order, stopping at
    // the first match.
    includeManagedIdentityFilters.add(filter);
  }

  /**
   * @see Configuration#addExcludeManagedFilter(ClassIdentityFilter)
   */
  public void addExcludeManagedFilter(ClassIdentityFilter filter) {
    excludeManagedIdentityFilters.add(filter);
  }

  /**
   * @see Configuration#addIncludeManagedFilter(ClassFilter)
   */
  public void addIncludeManagedFilter(ClassFilter filter) {
    includeManagedFilters.add(filter);
  }

  /**
   * @see Configuration#addExcludeManagedFilter(ClassFilter)
   */
  public void addExcludeManagedFilter(ClassFilter filter) {
    excludeManagedFilters.add(filter);
  }

  /**
   * @see Configuration#isManagedClass(ClassLoader, String, Resource)
   */
  public boolean isManagedClass(ClassLoader loader, String className, Resource sourceResource) {
    // Exclude filters run before include filters, so an exclude always wins: a class matched by
    // both an exclude and an include filter is unmanaged. Each loop walks a toArray snapshot, so a
    // filter added by another thread during the walk cannot cause a
    // ConcurrentModificationException.
    Iterator iter;

    // check exclude filters
    for (iter = Arrays.asList(excludeManagedIdentityFilters.toArray()).iterator(); iter.hasNext();) {
      ClassIdentityFilter filter = (ClassIdentityFilter) iter.next();
      if (filter.matches(loader, className)) {
        return false;
      }
    }
    for (iter = Arrays.asList(excludeManagedFilters.toArray()).iterator(); iter.hasNext();) {
      ClassFilter filter = (ClassFilter) iter.next();
      if (filter.matches(loader, className, sourceResource)) {
        return false;
      }
    }

    // check include filters
    for (iter = Arrays.asList(includeManagedIdentityFilters.toArray()).iterator(); iter.hasNext();) {
      ClassIdentityFilter filter = (ClassIdentityFilter) iter.next();
      if (filter.matches(loader, className)) {
        return true;
      }
    }
    // ClassFilter includes are tried only after every identity include has failed, and unlike
    // identity filters they also receive the source resource.
    for (iter = Arrays.asList(includeManagedFilters.toArray()).iterator(); iter.hasNext();) {
      ClassFilter filter = (ClassFilter) iter.next();
      if (filter.matches(loader, className, sourceResource)) {
        return true;
      }
    }

    // use default
    return DEFAULT_IS_MANAGED;
  }

  /**
   * @see Configuration#isManagedClassExcluded(ClassLoader, String)
   */
  public boolean isManagedClassExcluded(ClassLoader loader, String className) {
    // Only identity exclude filters take part here; ClassFilter excludes need a resource and are
    // not consulted, so this can return false for a class that isManagedClass would reject.
    for (Iterator iter = Arrays.asList(excludeManagedIdentityFilters.toArray()).iterator(); iter.hasNext();) {
      ClassIdentityFilter filter = (ClassIdentityFilter) iter.next();
      if (filter.matches(loader, className)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @see Configuration#getClassResource(ClassLoader, String)
   */
  public Resource getClassResource(ClassLoader loader, String className) {
    // A loader with no registered runtime yields null, the same result as a class its runtime
    // cannot find.
    RebelRuntime classRegistry = ClassRegistry2.getRuntime(loader);
    if (classRegistry == null) {
      return null;
    }

    Resource res = null;
    try {
      res = classRegistry.findResource(className);
    } catch (ResourceNotFoundException ex) {
      // ignore
    }

    return res;
  }

}
