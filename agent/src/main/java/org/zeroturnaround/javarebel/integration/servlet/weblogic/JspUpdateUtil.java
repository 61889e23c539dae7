/*
 * Copies replaced JSP and tag files into WebLogic's temp directory so the server sees the current
 * sources. Both handleJspUpdate overloads delegate to one internal routine and log any Throwable.
 * That routine acts only when the servlet integration reports the path as replaced and the path
 * ends in a JSP or tag extension. It maps the path to rootTempDir/war/path and finds the source
 * through a per-context cache of MonitoredFile objects. It then deletes the temp copy when the
 * source is gone, or copies over it when the source has changed.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.servlet.util.ServletUtil;

/**
 * Keeps WebLogic's temporary copies of JSP and tag files
 * in sync with the replaced web resources.
 */
public class JspUpdateUtil {

  private static final Logger log = LoggerFactory.getInstance();
  private static final ServletIntegration integration = ServletIntegrationFactory.getInstance();
  
  public static void handleJspUpdate(ServletContext ctx,
      File rootTempDir, ServletRequest req, ServletResponse resp) {
    try {
      // The cast requires an HttpServletRequest. A ClassCastException lands in the catch below.
      String path = ServletUtil.getUriFromRequest((HttpServletRequest) req);
      handleJspUpdateInternal(ctx, rootTempDir, path);
    } catch (Throwable e) {
      log.log("Webloigc JSP update could not be handled");
      log.error(e);
    }
  }

  public static void handleJspUpdate(ServletContext ctx,
      File rootTempDir, String path) {
    try {
      handleJspUpdateInternal(ctx, rootTempDir, path);
    } catch (Throwable e) {
      log.log("Webloigc JSP update could not be handled");
      log.error(e);
    }
  }

  private static void handleJspUpdateInternal(ServletContext ctx,
      File rootTempDir, String path) {

    // The cast requires the container context to implement RebelServletContext.
    if (!integration.isResourceReplaced((RebelServletContext) ctx, path))
      return;

    if (!isJspOrTagFile(path))
      return;

    File tempFile = findTempFile(rootTempDir, path);
    if (tempFile == null) return;

    MonitoredFile monitored = findRebelFile(ctx, path);
    if (monitored == null) return;
    File file = monitored.getFile();

    if (!file.exists()) {
      delete(tempFile, path);
    } else {
      // modified() also records the new timestamp. It short-circuits the second test, which
      // catches a source that is newer than the temp copy but unchanged since it was first cached.
      if (monitored.modified() || file.lastModified() > tempFile.lastModified()) {
        copy(file, tempFile, path);
      } else {
        if (log.isTraceEnabled())
          log.trace("Weblogic-JSP: JSP file '" + path + "' is up to date.");
      }
    }
  }

  private static boolean isJspOrTagFile(String path) {
    // Lower-cased first, so "Index.JSP" also matches.
    path = path.toLowerCase();
    return path.endsWith(".jsp") || path.endsWith(".jspx") || 
        path.endsWith(".tag") || path.endsWith(".tagx");
  }

  private static File findTempFile(File rootTempDir, String path) {
    File warTempDir = new File(rootTempDir, "war");
    File tempFile = new File(warTempDir, path);
    File parentDir = tempFile.getParentFile();
    // Returns null only when the parent directory is missing and cannot be created.
    if (!parentDir.exists() && !parentDir.mkdirs()) return null;
    return tempFile;
  }

  private static void delete(File tempFile, String path) {
    if (tempFile.exists()) {
      if (tempFile.delete()) {
        log.log("Weblogic-JSP: JSP file '" + path + "' deleted.");
      } else {
        log.log("Weblogic-JSP: Could not delete JSP file '" + path + "'.");
      }
    }
  }

  private static void copy(File from, File to, String path) {
    long date = to.lastModified();
    IoUtil.copy(from, to);
    // lastModified is 0 when the temp file did not exist. In that case the copied file keeps
    // whatever timestamp the copy left. Example: a previous temp stamp of 1000000 and a source
    // stamp of 1002000 give max(1002000, 1005000) = 1005000.
    if (date != 0) {
      // Make the copy at least 5 seconds newer than the previous temp file
      date = Math.max(from.lastModified(), date + 5000);
      to.setLastModified(date);
    }
    if (log.isEnabled()) {
      log.log("Weblogic-JSP: JSP file '" + path + "' updated.");
    }
  }

  /**
   * Weak keys let a context's entry be dropped once the context itself is no longer referenced.
   * Values map a request path to its MonitoredFile.
   */
  private static final Map monitoredFilesPerContext = new WeakHashMap();
  private static MonitoredFile findRebelFile(ServletContext ctx, String path) {
    Map files = getMonitoredFilesCache(ctx);
    // Lookup and insert happen under the per-context map's lock, so one path gets one
    // MonitoredFile.
    synchronized (files) {
      MonitoredFile result = (MonitoredFile) files.get(path);
      if (result == null) {
        String realPath = ctx.getRealPath(path);
        // When there is no real path, nothing is cached, so the lookup is retried on later
        // requests.
        if (realPath == null) return null;
        result = new MonitoredFile(new File(realPath));
        files.put(path, result);
      }
      return result;
    }
  }
  /**
   * Synchronized on the class because WeakHashMap is not thread-safe.
   */
  private static synchronized Map getMonitoredFilesCache(ServletContext ctx) {
    Map resources = (Map) monitoredFilesPerContext.get(ctx);
    if (resources == null) {
      resources = new HashMap();
      monitoredFilesPerContext.put(ctx, resources);
    }
    return resources;
  }

  /**
   * Remembers the last timestamp seen for a source file, so each change is reported once.
   */
  static class MonitoredFile {
    private final File file;
    private long lastModified;

    public MonitoredFile(File file) {
      this.file = file;
      lastModified = file.lastModified();
    }

    /**
     * Returns true only on the first call after the file's timestamp differs from the stored one,
     * then stores the new value.
     */
    public synchronized boolean modified() {
      if (file.lastModified() != lastModified) {
        lastModified = file.lastModified();
        return true;
      }
      return false;
    }

    public File getFile() {
      return file;
    }

    public String toString() {
      return file.toString();
    }
  }

}
