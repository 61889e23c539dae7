package org.zeroturnaround.javarebel.jetty;

import java.net.URL;

import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * A Jetty resource seen by the annotation scanning CBPs: its URL, and the watcher of the
 * directory it stands for (null until one is set).
 */
public interface JettyResource {
  URL getURL();

  Watcher getWatcher();

  void setWatcher(Watcher watcher);
}
