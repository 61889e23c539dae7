/*
 * Splits resources scanned for a session factory into rebel and regular resources, and filters
 * files so that a relative path seen under one root is skipped under a later non-rebel root.
 * createPathAnalyzer marks a scanned resource as regular when its URL equals a transparent
 * resource of a scanned rebel search path. PathAnalyzer then lists the rebel resources before the
 * regular ones. A PathFilter from createDuplicateResourceFilter is pushed onto a per-thread stack,
 * and accept delegates to the filter on top. Callers set a root on the filter before checking the
 * files under that root.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.helpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.spring.RebelUrlResource;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;

public class LocalSessionFactoryBeanHelper {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  /**
   * Splits the scanned resources into rebel paths and regular paths.
   * Resources that are duplicates of transparent resources are treated as regular paths.
   * Calls rebel core inside.
   * @param originalScan scanned resources
   * @param classLoader classLoader used to look up transparent resources
   * @return PathAnalyzer wrapping the input source with extra information
   */
  public static PathAnalyzer createPathAnalyzer(Resource[] originalScan, ClassLoader classLoader) {
    Set<Resource> rebelPaths = new HashSet<Resource>();

    // collect path states
    Set<String> pathsScanned = new HashSet<String>();

    // Only RebelUrlResource entries contribute search paths, so a scan with none of them excludes
    // nothing.
    for (Resource res : originalScan) {
      if (res instanceof RebelUrlResource) {
        String searchPath = ((RebelUrlResource) res).jrGetPath();
        pathsScanned.add(searchPath);
      }
    }

    // collect duplicate resources of transparent paths
    Set<Resource> excludes = new HashSet<Resource>();
    for (String path : pathsScanned) {
      // Each distinct search path is resolved through core, and every returned URL is compared
      // with every scanned resource.
      Enumeration<URL> urls = IntegrationFactory.getInstance().getTransparentResources(classLoader, path);

      while (urls.hasMoreElements()) {
        URL url = urls.nextElement();
        for (Resource res : originalScan) {
          // getURL can throw for some resources; the error is logged and that resource stays a
          // rebel path.
          try {
            if (res.getURL().equals(url)) {
              excludes.add(res);
              log.info("{} marking path as non-rebel path for duplicate resource filtering :{} ", MiscUtil.identityToString(classLoader), url);
            }
          } catch (Exception e) {
            log.error(e);
          }
        }
      }
    }

    // rebel paths are all which are not excluded by the collection above
    rebelPaths.addAll(Arrays.asList(originalScan));

    rebelPaths.removeAll(excludes);

    // Example: a scan of three plain resources leaves pathsScanned empty, so this is true even
    // though all three resources stay in rebelPaths.
    boolean filtersNotAvailable = rebelPaths.isEmpty() || pathsScanned.isEmpty();

    if (!filtersNotAvailable) {
      log.info("duplicate resources filtering initialized using transparent paths for classloader: {}", MiscUtil.identityToString(classLoader));
    } else {
      log.info("duplicate resources filtering not available for classloader: {}", MiscUtil.identityToString(classLoader));
    }

    return new LocalSessionFactoryBeanHelper.PathAnalyzer(rebelPaths, originalScan, filtersNotAvailable);
  }

  /**
   * Creates a filter that either accepts every file or filters out duplicate resources.
   */
  public static PathFilter createDuplicateResourceFilter(boolean noFilter, ClassLoader classLoader) {
    if (noFilter) {
      return new NoFilter();
    } else {
      return new DuplicatePathFilter(MiscUtil.identityToString(classLoader));
    }
  }

  public static class PathAnalyzer {

    private final Set<Resource> rebelPaths = new HashSet<Resource>();
    private final Set<Resource> regularPaths = new HashSet<Resource>();

    private final boolean failed;

    /**
     * regularPaths is the complement of rebelPaths within allResources; repeated entries in the
     * array collapse by Resource equality.
     */
    public PathAnalyzer(Set<Resource> rebelPaths, Resource[] allResources, boolean failed) {
      this.rebelPaths.addAll(rebelPaths);
      for (Resource resource : allResources) {
        if (!this.rebelPaths.contains(resource)) {
          regularPaths.add(resource);
        }
      }
      this.failed = failed;
    }

    public boolean isFailed() {
      return failed;
    }

    public boolean isRebelResource(Resource resource) {
      return getRebelPaths().contains(resource);
    }

    private Set<Resource> getRegularPaths() {
      return regularPaths;
    }

    /**
     * Rebel resources come first, then regular ones; within each group the order follows HashSet
     * iteration and is unspecified.
     */
    public List<Resource> getSortedResources() {
      List<Resource> list = new ArrayList<Resource>();
      list.addAll(getRebelPaths());
      list.addAll(getRegularPaths());
      return list;
    }

    private Set<Resource> getRebelPaths() {
      return rebelPaths;
    }
  }

  public interface PathFilter {
    boolean acceptFile(File file);

    void setRoot(File root, boolean isRebel);

    void clear();
  }

  private static class NoFilter implements PathFilter {
    @Override
    public boolean acceptFile(File file) {
      return true;
    }

    @Override
    public void setRoot(File root, boolean isRebel) {
    }

    @Override
    public void clear() {
    }
  }

  private static class DuplicatePathFilter implements PathFilter {
    /**
     * fullPaths holds the canonical paths already accepted. relativePaths holds every relative
     * path seen under any root since the last clear, so it spans roots.
     */
    private final Set<String> fullPaths = new HashSet<String>();
    private final Set<String> relativePaths = new HashSet<String>();

    private File root;
    private boolean isRebel;
    private final String id;

    public DuplicatePathFilter(String clId) {
      this.id = MiscUtil.identityToString(this) + " " + clId;
    }

    public boolean acceptFile(File file) {
      // Before setRoot is called, or after clear, every file is accepted.
      if (root == null) {
        log.trace("PathFilter: (" + id + ") (root == null) accept file " + file.getAbsolutePath());
        return true;
      }

      String path;
      try {
        path = file.getCanonicalPath();
      } catch (IOException e) {
        log.error(e);
        // If the canonical path cannot be resolved, the file is accepted rather than dropped.
        return true;
      }

      // A file accepted once is accepted again, so revisiting the same file never counts as a
      // duplicate.
      if (fullPaths.contains(path)) {
        log.trace("PathFilter: (" + id + ") accept, because fullpath already exists " + path);
        return true;
      }

      // Example: with root /a, file /a/x/m.xml gives x/m.xml. If root /b already accepted
      // /b/x/m.xml, add returns false, so a non-rebel root rejects the file and a rebel root
      // accepts it.
      String relative = root.toURI().relativize(file.toURI()).getPath();
      boolean added = relativePaths.add(relative);
      // Rebel roots always accept, but their relative paths are still recorded so that later
      // non-rebel roots skip the same names.
      boolean accept = added || isRebel;
      if (accept) {
        log.trace("PathFilter: (" + id + ") accept, because added || isRebel " + file.getAbsolutePath() + " " + added + " " + isRebel);
        fullPaths.add(path);
      } else {
        log.trace("PathFilter (" + id + ") filtered out duplicate resource: " + path);
      }

      return accept;
    }

    /**
     * Resets all state so the filter can serve a new scan, starting with no root.
     */
    public void clear() {
      fullPaths.clear();
      relativePaths.clear();
      root = null;
      isRebel = false;
    }

    public void setRoot(File root, boolean isRebel) {
      this.root = root;
      this.isRebel = isRebel;
    }
  }

  /**
   * A per-thread stack gives each thread, and each nested scan, its own current filter.
   */
  private final static ThreadLocalStack<PathFilter> active = new ThreadLocalStack<LocalSessionFactoryBeanHelper.PathFilter>();

  public static void push(PathFilter analyzer) {
    active.push(analyzer);
  }

  public static void pop() {
    active.pop();
  }

  /**
   * Accepts the file if there is no active filter,
   * otherwise delegates the decision to the active filter.
   *
   * @param file file to check
   */
  public static boolean accept(File file) {
    // Only the filter on top of this thread's stack decides; filters beneath it are ignored until
    // it is popped.
    PathFilter filter = active.peek();

    if (filter == null) {
      log.trace("PathAnalyzer: (analyzer == null) accept file " + file.getAbsolutePath());
      return true;
    }

    return filter.acceptFile(file);

  }
}
