package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * One monitored XML bean definition file, with the files it imports. When the file changes it is
 * read again through the reader that first read it; a changed import is read again on its own.
 */
public class XmlBeanDefinitionResource {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private final URL url;
  private final BeanDefinitionReader reader;
  private final Resource springResource;
  private final MonitoredResource monitored;

  /**
   * Names generated for anonymous beans while this file was read.
   */
  private final List<String> generatedNames = new ArrayList<String>();

  private final List<XmlBeanDefinitionResource> imports = new ArrayList<XmlBeanDefinitionResource>();

  private volatile boolean scheduled;

  private int securityChainPosition = -1;

  public XmlBeanDefinitionResource(File file, BeanDefinitionReader reader, Resource springResource,
      org.zeroturnaround.javarebel.Resource xmlRes) throws MalformedURLException {
    this(ResourceUtil.makeURL(file), reader, springResource, xmlRes);
  }

  public XmlBeanDefinitionResource(URL url, BeanDefinitionReader reader, Resource springResource,
      org.zeroturnaround.javarebel.Resource xmlRes) {
    this.url = url;
    this.reader = reader;
    this.springResource = springResource;
    this.monitored = new MonitoredResource(xmlRes);
  }

  public List<String> getGeneratedNames() {
    return generatedNames;
  }

  public synchronized void addImport(XmlBeanDefinitionResource child) {
    imports.add(child);
  }

  /**
   * Makes the next checkAndReload read the file again even if it did not change.
   */
  public void scheduleForReloading() {
    scheduled = true;
  }

  public void setSecurityChainPosition(int position) {
    securityChainPosition = position;
  }

  /**
   * @return this resource or one of its imports (at any depth) with the given URL, or null
   */
  public synchronized XmlBeanDefinitionResource getXmlBeanDefinitionIfPresent(URL other) {
    if (url.toExternalForm().equals(other.toExternalForm())) {
      return this;
    }
    for (XmlBeanDefinitionResource child : imports) {
      XmlBeanDefinitionResource found = child.getXmlBeanDefinitionIfPresent(other);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * @return true if this file or an import was read again
   */
  public boolean checkAndReload() {
    boolean modified = monitored.modified();
    if (modified || scheduled) {
      scheduled = false;
      // the imports are read again with this file
      markImportsSeen();
      return reload();
    }
    boolean reloaded = false;
    for (XmlBeanDefinitionResource child : getImports()) {
      reloaded = child.checkAndReload() || reloaded;
    }
    return reloaded;
  }

  private boolean reload() {
    log.infoEcho("Reloading Spring bean definitions in '{}'.", new Object[] { url });
    try {
      reader.loadBeanDefinitions(springResource);
      return true;
    } catch (RuntimeException e) {
      // the definitions read before stay registered, so the beans already made stay usable
      log.errorEcho("Failed to reload Spring bean definitions in '" + url + "': " + e.getMessage());
      log.error(e);
      return false;
    }
  }

  private void markImportsSeen() {
    for (XmlBeanDefinitionResource child : getImports()) {
      child.monitored.modified();
      child.scheduled = false;
      child.markImportsSeen();
    }
  }

  private synchronized List<XmlBeanDefinitionResource> getImports() {
    return new ArrayList<XmlBeanDefinitionResource>(imports);
  }

  public String toString() {
    return url.toExternalForm();
  }
}
