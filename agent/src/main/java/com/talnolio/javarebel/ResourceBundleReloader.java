/*
 * Stores, for each bundle, the URL of its properties file and the last-modified time seen. Keys
 * are weak, so a bundle that is no longer reachable drops out. attach records the pair while the
 * context is set. needsUpdate compares the file's current time with the stored one and moves the
 * stored time forward. loadProperties and loadMap then read the whole file again. A bundle that
 * was never attached reports no update and loads empty.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Ties each PropertyResourceBundle built under a ResourceBundleContext to its .properties file, and reloads
 * the bundle's contents when that file changes (called from the code ResourceBundleUpdateVisitor
 * emits).
 */
public class ResourceBundleReloader {

  /**
   * Bundle to { URL, Long last modified }.
   */
  private static final Map sources = Collections.synchronizedMap(new WeakHashMap());

  public static void attach(PropertyResourceBundle bundle) {
    String name = ResourceBundleContext.getName();
    if (name == null) return;
    // A base name such as "msg.Labels" becomes "msg/Labels.properties"; a name already ending in
    // .properties is kept as it is.
    if (!name.endsWith(".properties")) name = name.replace('.', '/') + ".properties";
    ClassLoader loader = ResourceBundleContext.getLoader();
    // With no loader in the context, the system class loader is asked. When no URL is found, the
    // bundle is never tracked.
    URL url = loader == null ? ClassLoader.getSystemResource(name) : loader.getResource(name);
    if (url != null) sources.put(bundle, new Object[] { url, new Long(lastModified(url)) });
  }

  /**
   * True once per change of the bundle's file.
   */
  public static boolean needsUpdate(PropertyResourceBundle bundle) {
    Object[] s = (Object[]) sources.get(bundle);
    if (s == null) return false;
    long now = lastModified((URL) s[0]);
    // A time of 0 from a failed read is never newer than the stored time, so an unreachable file
    // reads as unchanged.
    if (now <= ((Long) s[1]).longValue()) return false;
    // Writing the new time into the stored array is what makes later calls return false until the
    // file changes again.
    s[1] = new Long(now);
    RebelLog.log("Reloading resource bundle '" + s[0] + "'.");
    return true;
  }

  public static Properties loadProperties(PropertyResourceBundle bundle) {
    Properties p = new Properties();
    Object[] s = (Object[]) sources.get(bundle);
    if (s == null) return p;
    try {
      InputStream in = ((URL) s[0]).openStream();
      try {
        p.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // A read failure is logged, and whatever was loaded so far is returned, possibly nothing.
      RebelLog.error(e);
    }
    return p;
  }

  public static Map loadMap(PropertyResourceBundle bundle) {
    return new HashMap(loadProperties(bundle));
  }

  private static long lastModified(URL url) {
    try {
      URLConnection c = url.openConnection();
      // Caches are off so that a changed file reports its new time rather than a cached one.
      c.setUseCaches(false);
      long t = c.getLastModified();
      c.getInputStream().close();
      return t;
    } catch (IOException e) {
      return 0;
    }
  }
}
