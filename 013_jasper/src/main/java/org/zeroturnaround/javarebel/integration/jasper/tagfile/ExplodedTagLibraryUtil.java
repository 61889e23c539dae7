/*
 * Keeps one registry per servlet context that redirects reads aimed at tag library JARs to
 * exploded directories holding the same entries. A jar path is mapped to its tag library URI, and
 * the URI is mapped to a directory. Lookups by JarFile, URL or key follow jar key, then URI, then
 * directory. Each directory that getUrl resolves a file from is watched for .tld changes, and
 * isOutdated reports whether any watched directory has changed since then.
 */
package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.jasper.JasperPlugin;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Maps tag library URIs to the directories where tags are.
 */
public class ExplodedTagLibraryUtil {

  private static final Logger log = LoggerFactory.getLogger(JasperPlugin.LOGGER_ID);
  /**
   * Weak keys let a registry be dropped once its servlet context is no longer strongly referenced.
   * Access goes through the synchronized getInstance.
   */
  private static final Map<Object, ExplodedTagLibraryUtil> instances =
      new WeakHashMap<Object, ExplodedTagLibraryUtil>();
  /**
   * Each map is synchronized on its own, but a read that spans both jarFileToUri and
   * uriToDirectory is not atomic.
   */
  private final Map<String, String> jarFileToUri = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, File> uriToDirectory = Collections.synchronizedMap(new HashMap<String, File>());
  private final Map<File, Watcher> directoryTLDWatchers = Collections.synchronizedMap(new HashMap<File, Watcher>());
  public static final String JR_URL_PREFIX = "jr:";

  private static final PathFilter PATH_FILTER_IS_TLD = new PathFilter() {
    @Override
    public boolean accept(String path) {
      return path.endsWith(".tld");
    }
  };

  /**
   * Rejects anything that is not a RebelServletContext, then returns the existing registry for
   * that context or creates and stores a new one.
   */
  public static synchronized ExplodedTagLibraryUtil getInstance(Object sc) {
    if(!(sc instanceof RebelServletContext)){
      throw new IllegalArgumentException("should be RebelServletContext");
    }
    ExplodedTagLibraryUtil instance = instances.get(sc);
    if (instance == null) {
      instance = new ExplodedTagLibraryUtil();
      instances.put(sc, instance);
    }
    return instance;
  }

  /**
   * Combines a snapshot of the current watchers. With no directory watched yet, the list is empty.
   */
  public boolean isOutdated() {
    return MultiWatcher.make(new java.util.ArrayList<Watcher>(directoryTLDWatchers.values())
        ).hasChanged();
  }

  /**
   * Creates at most one watcher per directory, and it accepts only paths ending in ".tld".
   */
  private void registerDirectoryWatcher(File dir) {
    if (!directoryTLDWatchers.containsKey(dir)) {
      directoryTLDWatchers.put(dir, DirWatcher.make(dir, PATH_FILTER_IS_TLD));
    }
  }

  public void register(String uri, JarFile jarFile) {
    if(uri == null || jarFile == null) return;
    register(uri, getKey(jarFile));
  }

  /**
   * Turns the URL into a file path and records it only if that path ends in ".jar". A non-JAR
   * location or a malformed URL is only logged.
   */
  public void registerURL(String uri, String spec) {

    try {
      URL url = new URL(spec);
      File file = ResourceUtils.getFile(url);
      String path = file.getPath();
      if (path.endsWith(".jar")) {
        register(uri, path);
      } else {
        log.log("Tag library '" + uri + "' location '" + spec + "' is not a JAR");
      }
    }
    catch (MalformedURLException e) {
      log.log("Tag library '" + uri + "' location '" + spec + "' is not a valid URL");
      log.error(e);
    }
  }

  /**
   * Records which URI the JAR at this path provides, and a later call with the same path
   * overwrites it. When logging is on, it also notes whether a directory replacement is already
   * known for the URI.
   */
  public void register(String uri, String jarFilePath) {
    if(uri == null || jarFilePath == null) return;
    if (log.isEnabled()) {
      File dir = uriToDirectory.get(uri);
      if (dir != null) {
        log.log("Original tag library '" + uri + "' location '" + jarFilePath + "' replaced with '" + dir + "'.");
      } else {
        log.log("Original tag library '" + uri + "' found at '" + jarFilePath + "'.");
      }
    }
    jarFileToUri.put(jarFilePath, uri);
  }

  public void register(String uri, File directory) {
    if(uri == null || directory == null) return;
    uriToDirectory.put(uri, directory);
  }

  public boolean hasJarURI(String uri) {
    return jarFileToUri.containsValue(uri);
  }

  /**
   * Resolves in two steps, from jar key to URI and then to directory. If either step has no
   * mapping, the result is null.
   */
  public File getDirectory(String jarKey) {
    String uri = jarFileToUri.get(jarKey);
    return uriToDirectory.get(uri);
  }

  public File getDirectory(JarFile jarFile) {
    if (jarFile == null) {
      return null;
    }
    return getDirectory(getKey(jarFile));
  }

  public InputStream getInputStream(JarFile jarFile, ZipEntry entry) {
    if (entry == null) {
      return null;
    }

    return getInputStream(jarFile, entry.getName());
  }

  public InputStream getInputStream(JarFile jarFile, String entry) {
    File dir = getDirectory(jarFile);

    return getInputStream(dir, entry);
  }

  /**
   * Returns null when there is no mapped directory or the entry file cannot be opened. Reading
   * through this path does not start watching the directory. The caller owns the returned stream
   * and must close it.
   */
  private InputStream getInputStream(File dir, String entry) {
    if (dir == null) {
      return null;
    }

    File file = new File(dir, entry);

    InputStream result = null;

    try {
      result = new BufferedInputStream(new FileInputStream(file));
    }
    catch (FileNotFoundException ignored) {
    }

    return result;
  }

  public File getDirectory(URL jarUrl) {
    if (jarUrl == null) {
      return null;
    }
    return getDirectory(getKey(jarUrl));
  }

  public InputStream getInputStream(URL jarUrl, String entry) {
    File dir = getDirectory(jarUrl);
    return getInputStream(dir, entry);
  }

  public URL getUrl(URL url, String entry) {
    File file = getDirectory(url);

    if(file == null) {
      return null;
    }
    return getUrl(file, entry);
  }

  public URL getUrl(String uri, String entry) {
    return getUrl(uriToDirectory.get(uri), entry);
  }

  public URL getUrl(JarFile jarFile, String entry) {
    return getUrl(getDirectory(jarFile), entry);
  }

  /**
   * For example, directory D and entry "META-INF/x.tld" resolve to the file URL of
   * D/META-INF/x.tld, but only if that file exists. Only on such a hit is D registered for
   * watching.
   */
  private URL getUrl(File dir, String entry) {
    if (dir == null) {
      return null;
    }

    File file = new File(dir, entry);
    if (!file.exists()) {
      return null;
    }

    try {
      registerDirectoryWatcher(dir);
      return file.toURI().toURL();
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * The JarFile name is its file path, which matches the path keys stored by registerURL.
   */
  private String getKey(JarFile jarFile) {
    return jarFile.getName();
  }

  /**
   * Uses the same ResourceUtils conversion as registerURL, so a URL-based lookup finds the key
   * stored for the same JAR.
   */
  private String getKey(URL jarUrl) {
    return ResourceUtils.getFile(jarUrl).getPath();
  }

}
