/*
 * Builds Hibernate session factories and tracks directories to watch. Subclasses create a JPA
 * entity manager factory in their build method and unwrap it into a SessionFactory with
 * getSessionFactory. Directories gathered through addScanned feed the watcher that getWatcher
 * returns.
 */
package org.hibernate.jpa;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.Watcher;

public abstract class HibernateBuilder implements WatchableBuilder {
  /**
   * Returns the argument itself when it already is a SessionFactory. Otherwise it reads the
   * sessionFactory field reflectively. getDeclaredField sees only fields declared on the runtime
   * class, not inherited ones, so a missing field becomes a RuntimeException.
   */
  public static SessionFactory getSessionFactory(Object entityManagerFactory) {
    if (entityManagerFactory instanceof SessionFactory)
      return (SessionFactory) entityManagerFactory;
    try {
      Field field = entityManagerFactory.getClass().getDeclaredField("sessionFactory");
      field.setAccessible(true);
      return (SessionFactory) field.get(entityManagerFactory);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  protected final Map<?, ?> integration;

  private final Set<File> files = new HashSet<File>();

  public HibernateBuilder(Map<?, ?> integration) {
    this.integration = integration;
  }

  /**
   * Only existing directories are kept. Null, plain files and missing paths are ignored, and
   * duplicates collapse in the set.
   */
  public void addScanned(File dir) {
    if (dir == null || !dir.isDirectory()) {
      return;
    }
    files.add(dir);
  }

  /**
   * URLs that ResourceUtils does not treat as file URLs are dropped.
   */
  public void addScanned(URL url) {
    if (ResourceUtils.isFileURL(url))
      addScanned(ResourceUtil.getFileFromURL(url));
  }

  @Override
  public Watcher getWatcher() {
    // Built from the directories collected by addScanned.
    return WatcherUtil.makeWatcher(files);
  }
}
