package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

/**
 * Factory to obtain the {@link ServletIntegration} instance.
 */
public class ServletIntegrationFactory {

  private static final ServletIntegration INSTANCE = new DefaultServletIntegration();

  public static ServletIntegration getInstance() {
    return INSTANCE;
  }

  /**
   * Keeps, per registered context, the additional web resource locations in registration order;
   * the first location holding a path replaces it. Directories and jar files given as
   * <code>file:</code> URLs are supported. Contexts are held weakly.
   */
  static class DefaultServletIntegration implements ServletIntegration {

    /**
     * RebelServletContext -> List of URL, guarded by synchronized on the map.
     */
    private final Map contexts = new WeakHashMap();

    /**
     * Contexts whose rebel.xml web roots are not read yet, guarded by synchronized on contexts.
     */
    private final Map unread = new WeakHashMap();

    public void registerServletContext(RebelServletContext context) {
      if (context == null) return;
      synchronized (contexts) {
        if (contexts.containsKey(context)) return;
        contexts.put(context, new ArrayList());
        unread.put(context, Boolean.TRUE);
      }
    }

    /**
     * Puts the web roots of the rebel.xml files that the context's class loader sees first. Read
     * when the context is first asked, once the container has set up its class path.
     */
    private void readWebRoots(RebelServletContext context) {
      synchronized (contexts) {
        // marked read once the roots are in: a second thread asking meanwhile reads them too
        if (!unread.containsKey(context)) return;
      }
      List dirs = com.talnolio.javarebel.RebelXmlConfig.getWebDirs(getClassLoader(context));
      List urls = new ArrayList();
      for (int i = 0; i < dirs.size(); i++) {
        try {
          urls.add(((File) dirs.get(i)).toURI().toURL());
          LoggerFactory.getInstance().log("Web root " + dirs.get(i) + " linked to servlet context " + context + ".");
        }
        catch (MalformedURLException e) {
          LoggerFactory.getInstance().error(e);
        }
      }
      synchronized (contexts) {
        unread.remove(context);
        List roots = (List) contexts.get(context);
        if (roots == null) return;
        roots.removeAll(urls);
        roots.addAll(0, urls);
      }
    }

    /**
     * ServletContext.getClassLoader (Servlet 3.0), else the thread's context class loader.
     */
    private static ClassLoader getClassLoader(RebelServletContext context) {
      ClassLoader cl = null;
      try {
        cl = (ClassLoader) context.getClass().getMethod("getClassLoader", new Class[0]).invoke(context, new Object[0]);
      }
      catch (Throwable t) {
        // not a Servlet 3.0 context
      }
      return cl != null ? cl : Thread.currentThread().getContextClassLoader();
    }

    public void unregisterServletContext(RebelServletContext context) {
      if (context == null) return;
      synchronized (contexts) {
        contexts.remove(context);
        unread.remove(context);
      }
    }

    public void registerAdditionalWebResources(RebelServletContext context, URL url) {
      if (context == null || url == null) return;
      synchronized (contexts) {
        List roots = (List) contexts.get(context);
        if (roots == null) {
          roots = new ArrayList();
          contexts.put(context, roots);
          unread.put(context, Boolean.TRUE);
        }
        if (!roots.contains(url)) {
          roots.add(url);
        }
      }
    }

    private URL[] getRoots(RebelServletContext context) {
      if (context == null) return new URL[0];
      // a context that no container processor registers (Tomcat's) counts from its first lookup on
      registerServletContext(context);
      readWebRoots(context);
      synchronized (contexts) {
        List roots = (List) contexts.get(context);
        return roots == null ? new URL[0] : (URL[]) roots.toArray(new URL[roots.size()]);
      }
    }

    public boolean hasReplacedResources(RebelServletContext context) {
      return getRoots(context).length > 0;
    }

    public boolean isResourceReplaced(RebelServletContext context, String path) {
      return getResource(context, path) != null;
    }

    public String getRealPath(RebelServletContext context, String path) {
      String entry = normalize(path);
      if (entry == null) return null;
      URL[] roots = getRoots(context);
      for (int i = 0; i < roots.length; i++) {
        File root = toFile(roots[i]);
        if (root == null) continue;
        if (root.isDirectory()) {
          File f = new File(root, entry);
          if (f.exists()) return f.getPath();
        }
        else if (hasJarEntry(root, entry)) {
          // served from a jar, there is no file for it
          return null;
        }
      }
      return null;
    }

    public URL getResource(RebelServletContext context, String path) {
      String entry = normalize(path);
      if (entry == null) return null;
      URL[] roots = getRoots(context);
      for (int i = 0; i < roots.length; i++) {
        File root = toFile(roots[i]);
        if (root == null) continue;
        try {
          if (root.isDirectory()) {
            File f = new File(root, entry);
            if (f.exists()) return f.toURI().toURL();
          }
          else if (hasJarEntry(root, entry)) {
            return new URL("jar:" + root.toURI().toURL() + "!/" + entry);
          }
        }
        catch (MalformedURLException e) {
          LoggerFactory.getInstance().error(e);
        }
      }
      return null;
    }

    public String getTransparentRealPath(RebelServletContext context, String path) {
      String result = getRealPath(context, path);
      if (result == null && context != null) {
        result = context.getRealPath(path);
      }
      return result;
    }

    /**
     * Returns the path relative to a root, or null for the root itself and for paths leaving it.
     */
    private static String normalize(String path) {
      if (path == null) return null;
      String p = path.replace('\\', '/');
      while (p.startsWith("/")) {
        p = p.substring(1);
      }
      if (p.length() == 0) return null;
      String[] segments = p.split("/");
      for (int i = 0; i < segments.length; i++) {
        if ("..".equals(segments[i])) return null;
      }
      return p;
    }

    private static File toFile(URL url) {
      if (!"file".equals(url.getProtocol())) return null;
      try {
        return new File(url.toURI());
      }
      catch (URISyntaxException e) {
        return new File(url.getPath());
      }
      catch (IllegalArgumentException e) {
        return new File(url.getPath());
      }
    }

    private static boolean hasJarEntry(File jar, String entry) {
      if (!jar.isFile()) return false;
      JarFile jarFile = null;
      try {
        jarFile = new JarFile(jar);
        return jarFile.getEntry(entry) != null;
      }
      catch (IOException e) {
        return false;
      }
      finally {
        if (jarFile != null) {
          try {
            jarFile.close();
          }
          catch (IOException ignored) {
          }
        }
      }
    }
  }
}
