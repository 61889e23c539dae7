/*
 * Keeps a set of watched Struts configuration resources for one ActionServlet and runs the
 * subclass's reloadConfig when any of them has a newer modification time. Files are registered
 * either by servlet-context path or by URL. reload is the entry point: it does the check and the
 * reload while holding a lock on the reloader.
 */
package org.zeroturnaround.javarebel.integration.struts;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.apache.struts.action.ActionServlet;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Struts configuration reloading class that monitors your struts
 * configuration files and hot reloads it, when a change happens.
 */
public abstract class AbstractStrutsReloader {
  protected static final Logger log = LoggerFactory.getInstance().productPrefix("Struts1");
  private MonitoredFileManager fileManager = new MonitoredFileManager();

  protected ActionServlet actionServlet;

  public AbstractStrutsReloader(ActionServlet actionServlet) {
    this.actionServlet = actionServlet;
  }

  public void reload() {
    // The lock covers both the check and the reload, so two requests cannot reload the same change
    // at once.
    synchronized (this) { // prevent multi thread usage.
      if (needsUpdate()) {
        reloadConfig();
      }
    }
  }

  public void addConfigFileByPath(ServletContext sc, String path) {
    try {
      // ServletContext.getResource turns a context-relative path into a URL. If the path is
      // malformed, the error is logged and nothing is registered.
      addConfigFileByURL(sc.getResource(path));
    } catch (MalformedURLException e) {
      log.error(e);
    }
  }

  public void addConfigFileByURL(URL url) {
    registerFile(url);
  }

  private void registerFile(URL url) {
    fileManager.add(url);
  }

  protected void clearMonitoredFiles() {
    fileManager.clear();
  }

  public boolean needsUpdate() {
    return fileManager.hasChanged();
  }

  protected abstract void reloadConfig();

  protected static void log(String msg) {
    log.log(msg);
  }
}
