/*
 * Resolves where a JPA persistence unit's root lives. mapToRebel swaps a file URL for the existing
 * source directories that rebel.xml lists. The two pickBest overloads choose a better candidate
 * root by scanned packages or by the location of persistence.xml. register stores, per mapped
 * root, the roots taken from transparent resources, and transparent later resolves a relative jar
 * path against those stored roots. register must run for a root before transparent can find
 * matches there. Every public method logs failures and falls back to its input or to plain URL
 * resolution.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.helpers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.spring.RebelUrlResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Maps persistence roots to rebel.xml source directories and to the roots
 * of transparent resources, and picks the best matching JPA root.
 */
public class PersistenceRootLookup {

  /**
   * Maps each root passed to register to the roots cut from its transparent resources; reads and
   * writes synchronize on the map itself.
   */
  private static final Map<URL, Set<URL>> transparentRoots = new HashMap<URL, Set<URL>>();
  private static final Logger log = LoggerFactory.getLogger("Spring-ORM");

  /**
   * Only file URLs are looked up; a non-file URL, no existing source directory or any throwable
   * yields a one-element set holding jar itself.
   */
  public static Set<URL> mapToRebel(URL jar) {
    try {
      if (ResourceUtils.isFileURL(jar)) {
        Set<URL> dirs = getSourceDirs(jar);
        if (dirs.size() > 0) {
          log.info("PersistenceRootLookup resolved " + jar + " to " + dirs);
          return dirs;
        }
      }
    }
    catch (Throwable t) {
      log.warn("PersistenceRootLookup failed to mapToRebel " + jar, t);
    }

    return Collections.singleton(jar);
  }

  /**
   * Returns the first candidate, in array order, that is not proposedRoot, exists, has a file URL
   * and holds a directory for any listed package; with no packages, fewer than two candidates or
   * an exception, proposedRoot is kept.
   */
  public static Resource pickBest(Resource resources[], Resource proposedRoot, String[] packagesToScan) {
    if (packagesToScan.length == 0) return proposedRoot;
    if (resources==null || resources.length <= 1) return proposedRoot;
    try {
      log.info("We have JPA root " + proposedRoot.getURL() + " and " + Arrays.toString(packagesToScan) + " and possible candidates " + Arrays.asList(resources));

      for (int i=0; i < resources.length; i++) {
        Resource res = resources[i];
        if (res.equals(proposedRoot)) continue;
        if (!res.exists()) continue;
        URL url = res.getURL();
        if (!ResourceUtils.isFileURL(url)) continue;

        for (int j=0; j<packagesToScan.length; j++) {
          String packageName = packagesToScan[j];
          File file = res.getFile();
          if (classpathHasPackage(packageName, file)) {
            log.info("Resolved root to a better match: {}", file);
            return res;
          }
        }

      }
    }
    catch (Exception ex) {
      log.error("Remapping failed with: " + ex.getMessage(), ex);
    }
    return proposedRoot;
  }

  private static boolean classpathHasPackage(String packageName, File path) {
    // Package com.acme.model is checked as the path com/acme/model under the candidate directory.
    String relative = packageName.replace('.', '/');
    return new File(path, relative).exists();
  }

  /**
   * Keeps resource unless it can be improved; a null array or one with fewer than two entries
   * returns it unchanged.
   */
  public static Resource pickBest(Resource resources[], Resource resource, Resource persistenceXml) {
    if (resources==null || resources.length <= 1) return resource;

    try {
      URL u = resource.getURL();
      // A root inside a multi-release jar's META-INF/versions/ tree is replaced by the first
      // candidate that is not such an entry.
      if (ResourceUtils.isJarURL(u) && u.toString().contains("!/META-INF/versions/")) {
        for (Resource r : resources) {
          URL ru = r.getURL();
          if (!ResourceUtils.isJarURL(ru) || !ru.toString().contains("!/META-INF/versions/")) {
              log.info("Fix root {} into {}", resource, r);
              resource = r;
              break;
          }
        }
      }

      File root = resource.getFile();
      File pers = persistenceXml.getFile();
      log.info("We have JPA root {} and {} and possible candidates {}", root, pers, Arrays.asList(resources));

      // Only a directory root whose absolute path is not a string prefix of persistence.xml's path
      // gets remapped, e.g. root /p/target/classes with
      // /p/src/main/resources/META-INF/persistence.xml picks candidate /p/src/main/resources.
      if (root.isDirectory() && !pers.getAbsolutePath().startsWith(root.getAbsolutePath())) {
        for (Resource r : resources) {
          if (r.equals(resource)) continue;
          if (!ResourceUtils.isFileURL(r.getURL())) continue;
          File f = r.getFile();
          if (!f.isDirectory()) continue;
          if (!pers.getAbsolutePath().startsWith(f.getAbsolutePath())) continue;
          // Candidates that enclose the current root are skipped; since root moves after each
          // match, the last passing candidate wins.
          if (root.getAbsolutePath().startsWith(f.getAbsolutePath())) continue;
          resource = r;
          root = f;
          log.info("Resolved root to a better match: {}", f);
        }
      }
    }
    catch (IOException e) {
      // getFile on a non-file resource throws here; any replacement already chosen before the
      // failure is still returned.
      log.error("Remapping failed with: " + e.getMessage(), e);
    }
    return resource;
  }

  /**
   * Asks the rebel.xml integration for the jar file's classpath sources and keeps only directories
   * that exist, as file URLs; null sources give an empty set.
   */
  private static Set<URL> getSourceDirs(URL jar) throws MalformedURLException {
    RebelXmlIntegration factory = RebelXmlIntegrationFactory.getInstance();
    RebelSource[] sources = factory.getRebelClassPathSources(ResourceUtils.getFile(jar));
    if (sources == null) {
      return Collections.emptySet();
    }

    Set<URL> dirs = new HashSet<URL>();
    for (int i = 0; i < sources.length; i++) {
      File dir = sources[i].getDir();
      if (dir.exists()) {
        dirs.add(dir.toURI().toURL());
      }
    }
    return dirs;
  }

  /**
   * A unique readable match among the registered roots wins; no match, several matches or an error
   * fall back to resolving relativeJarFile against root.
   */
  public static URL transparent(URL root, String relativeJarFile) throws MalformedURLException {
    try {
      URL singleMatch = getSingleMatch(getTransparent(root), relativeJarFile);
      if (singleMatch != null) {
        return singleMatch;
      }
    }
    catch (Throwable t) {
      log.warn("PersistenceRootLookup failed to get transparent " + root + " " + relativeJarFile, t);
    }

    return new URL(root, relativeJarFile);
  }

  /**
   * A candidate counts only if its stream opens, so two roots both holding lib/a.jar give null
   * rather than an arbitrary pick.
   */
  private static URL getSingleMatch(Set<URL> roots, String spec) throws MalformedURLException {
    Set<URL> candidates = new HashSet<URL>();
    for (URL u : roots) {
      URL candidate = new URL(u, spec);
      try {
        candidate.openStream().close();
        candidates.add(candidate);
      }
      catch (Exception ignore) {}
    }
    log.info("PersistenceRootLookup candidates for " + spec + ": " + candidates);
    return (candidates.size() == 1) ? new ArrayList<URL>(candidates).get(0) : null;
  }

  /**
   * An unregistered root gives an empty set, so getSingleMatch finds no candidates.
   */
  private static Set<URL> getTransparent(URL root) {
    synchronized (transparentRoots) {
      Set<URL> transparent = transparentRoots.get(root);
      if (transparent != null) return transparent;
    }
    return Collections.emptySet();
  }

  /**
   * Replaces any earlier entry for mappedRoot; resources other than RebelUrlResource register an
   * empty set.
   */
  public static void register(URL mappedRoot, Object resource) {
    try {
      Enumeration<URL> resources = getResources(resource);
      Set<URL> transparent = new HashSet<URL>();
      while (resources.hasMoreElements()) {
        addRoot(transparent, resources.nextElement());
      }

      log.info("PersistenceRootLookup mapped " + mappedRoot + " to " + transparent);

      synchronized (transparentRoots) {
        transparentRoots.put(mappedRoot, transparent);
      }
    }
    catch (Throwable t) {
      log.warn("PersistenceRootLookup failed to register " + mappedRoot, t);
    }
  }

  private static Enumeration<URL> getResources(Object resource) {
    if (resource instanceof RebelUrlResource) {
      RebelUrlResource rur = (RebelUrlResource) resource;
      return IntegrationFactory.getInstance().getTransparentResources(rur.jrGetClassLoader(), rur.jrGetPath());
    }
    return Collections.enumeration(Collections.<URL>emptySet());
  }

  private static void addRoot(Set<URL> roots, URL url) throws MalformedURLException {
    String urlAsString = url.toExternalForm();
    // URLs without META-INF are ignored; file:/p/classes/META-INF/orm.xml is cut at the last
    // META-INF and its trailing slash to file:/p/classes.
    if (urlAsString.indexOf("META-INF") != -1) {
      String root = urlAsString.substring(0, urlAsString.lastIndexOf("META-INF"));
      if (root.endsWith("/")) root = root.substring(0, root.length() - 1);
      roots.add(new URL(root));
    }
  }
}
