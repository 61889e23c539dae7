/*
 * Keeps track of the Spring XML bean definition files read into each bean factory so that they can
 * be checked for changes and read again. enterXmlResource finds or registers an
 * XmlBeanDefinitionResource and pushes it on the factory data's resource stack. exitXmlResource
 * pops that stack, so the two calls must come in pairs. While a resource is current, generatedName
 * records generated bean names on it, so that a later reload can remove those definitions before
 * the file is read again. checkAndReload, limited by the configured check interval, asks each
 * top-level entry to reload.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrDefaultListableBeanFactoryUtil;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.support.URLResource;

public class XmlBeanDefinitionManager {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Read once when the class loads, so the interval stays fixed for the life of the class.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance()
      .getCheckInterval();

  /**
   * Names in this set are returned without being added to any resource, so reloading a file never
   * removes these shared generated definitions.
   */
  private static final Set<String> generatedNamesNoTrack = new HashSet<String>(Arrays.asList(
          // annotation transaction support
          "org.springframework.transaction.annotation.AnnotationTransactionAttributeSource#0",
          "org.springframework.transaction.interceptor.TransactionInterceptor#0",
          // spring ehcache integration
          "com.googlecode.ehcache.annotations.impl.CacheAttributeSourceImpl#0",
          "com.googlecode.ehcache.annotations.impl.CacheStaticMethodMatcherPointcut#0",
          "com.googlecode.ehcache.annotations.interceptor.EhCacheInterceptor#0"
  ));
  
  private final JrDefaultListableBeanFactory bf;

  public XmlBeanDefinitionManager(JrDefaultListableBeanFactory bf) {
    this.bf = bf;
  }

  /**
   * Returns false without checking when the factory has no data yet, or when fewer than
   * CHECK_INTERVAL milliseconds have passed. For example, with the last check at 10,000 and an
   * interval of 3,000, a call at 12,000 returns false and a call at 13,000 runs the check.
   */
  public boolean checkAndReload() {
    JrBeanFactoryData bfd = bf.getBeanFactoryData();
    if (bfd == null) {
      return false;
    }
    long lastCheck = bfd.getLastXmlCheck();
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      return false;
    }
    boolean xmlsReloaded = checkAndReloadMonitoredXmls();
    // The timestamp is taken after the check finishes, so a slow reload pushes the next check
    // further out.
    bfd.setLastXmlCheck(System.currentTimeMillis());
    return xmlsReloaded;
  }

  private boolean checkAndReloadMonitoredXmls() {
    StopWatch sw = log.createStopWatch("XmlBeanDefinitionManager.checkAndReload");
    boolean xmlsReloaded = false;
    try {
      // Iterates over a copy, so the loop is not disturbed if registering a resource during a
      // reload adds entries to the monitored list.
      for (XmlBeanDefinitionResource mxml : new ArrayList<XmlBeanDefinitionResource>(
              getMonitoredXmls(bf))) {
        // The entry's checkAndReload is called before the OR, so an earlier true result never
        // skips checking the remaining files.
        xmlsReloaded = mxml.checkAndReload() || xmlsReloaded;
      }
    } finally {
      sw.stop();
    }
    return xmlsReloaded;
  }

  
  /**
   * Logs the generated bean name and tracks it for later removal.
   *
   * @return string to use as a bean name
   */
  public static String generatedName(BeanDefinition definition, BeanDefinitionRegistry registry, boolean isInnerBean, String generatedName) {
    if (JrBeanReloader.isReloadingBeanDefinitions()) {
      log.info("Regenerated bean name: {}", generatedName);
    } else {
      log.info("Generated bean name: {}", generatedName);
    }
    // Fixed untracked names are checked first, then untracked names specific to the context, and
    // only then is the name attached to the current resource.
    if (generatedNamesNoTrack.contains(generatedName)) {
      log.info("Untracked generated bean name: {}", generatedName);
      return generatedName;
    }
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(registry);
    if (bf != null) {
      JrBeanFactoryData data = bf.getBeanFactoryData();
      if (data.isUntrackedGeneratedBeanName(generatedName)) {
        log.info("Untracked generated bean name (context-specific): {}", generatedName);
        return generatedName;
      }
      XmlBeanDefinitionResource resource = data.getCurrentResource();
      // A name generated while no resource is on the stack is not tracked anywhere, so a reload
      // will not remove it.
      if (resource != null) {
        log.info("Added name {} to resource: {} ", generatedName, resource);
        resource.getGeneratedNames().add(generatedName);
        return generatedName;
      } else {
        log.info("No context resource to track generated names!");
      }
    }
    return generatedName;
  }
  
  /**
   * Only while definitions are being reloaded under the manager key. Returns true when the
   * resource is already known, either as a top-level entry or as an import of one, so the caller
   * can skip reading it again. A malformed file URL falls back to the URL lookup.
   */
  public static boolean shouldIgnoreXmlResource(BeanDefinitionReader bdr, Resource res) {
    if (SpringReloadInfo.isInXmlBeanDefinitionManagerKey() && JrBeanReloader.isReloadingBeanDefinitions()) {
      JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(bdr);
      if (bf == null) {
        return false;
      }
      List<XmlBeanDefinitionResource> monitoredXmls = getMonitoredXmls(bf);
      File file = getFile(res);
      if (file != null) {
        try {
          return findResourceByFile(monitoredXmls, file) != null;
        } catch (MalformedURLException e) {
          log.error(e);
        }
      }
      URL url = getURL(res);
      if (url != null) {
        return findResourceByUrl(monitoredXmls, url) != null;
      }
    }
    return false;
  }
  
  /**
   * The matching exitXmlResource must follow, or later resources would be bound as imports of a
   * stale parent.
   */
  public static void enterXmlResource(BeanDefinitionReader bdr, Resource res) {
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(bdr);
    if (bf == null) {
      return;
    }
    StopWatch sw = log.createStopWatch("XmlBeanDefinitionManager.enterXmlResource");
    try {
      JrBeanFactoryData data = bf.getBeanFactoryData();
      XmlBeanDefinitionResource resource = doRegisterXmlResource(bdr, bf, res, data);
      data.pushResource(resource);
      resource = data.getCurrentResource();
      log.info("Pushed context resource: {}, {}", resource, MiscUtil.identityToString(bf));
      // On a reload, each definition generated by the earlier read of this file is recorded and
      // then removed. Clearing the list afterwards lets generatedName fill it again as the file is
      // re-read.
      if (resource != null && JrBeanReloader.isReloadingBeanDefinitions()) {
        // Remove generated bean definitions which have been tracked for this resource
        List<String> names = resource.getGeneratedNames();
        for (String beanName : names) {
          data.recordRemovedBeanDefinition(beanName, (BeanDefinition) bf.jrGetBeanDefinitionMap().get(beanName));
          bf.jrRemoveBeanDefinition(beanName);
          log.info("Removed generated bean name: {}", beanName);
        }
        log.info("Removed generated names from resource: {}", resource);
        names.clear();
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Popping restores the enclosing resource, if any, as the current one.
   */
  public static void exitXmlResource(BeanDefinitionReader bdr, Resource res) {
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(bdr);
    if (bf == null) {
      return;
    }
    JrBeanFactoryData data = bf.getBeanFactoryData();
    XmlBeanDefinitionResource xmlResource = data.popResource();
    if (xmlResource != null) {
      // reset the security chain position
      xmlResource.setSecurityChainPosition(-1);
    }
    log.info("Popped context resource: {}", xmlResource);
  }
  
  /**
   * Lookup uses the file when one can be resolved. Otherwise it uses the URL, unless
   * SKIP_NON_FILE_XMLS is set, in which case null is returned. An existing match is returned as
   * is, without being bound again to any parent.
   */
  private static XmlBeanDefinitionResource doRegisterXmlResource(BeanDefinitionReader bdr, JrDefaultListableBeanFactory bf, Resource res, JrBeanFactoryData data) {
    List<XmlBeanDefinitionResource> monitoredXmls = getMonitoredXmls(bf);
    XmlBeanDefinitionResource resource = null;
    Object monitoredResource = null;
    File file = getFile(res);
    if (file != null) {
      try {
        resource = findResourceByFile(monitoredXmls, file);
      } catch (MalformedURLException e) {
        log.error(e);
      }

      if (resource != null) {
        return resource;
      }

      FileResource xmlRes = new FileResource(file);
      // A new entry is created only when the file reports a modification time above zero.
      // Otherwise null is returned, but monitoredResource is still set for logging.
      if (xmlRes.lastModified() > 0) {
        try {
          resource = new XmlBeanDefinitionResource(file, bdr, res, xmlRes);
          log.infoEcho("Monitoring Spring bean definitions in '{}'.", new Object[] { file });
        } catch (MalformedURLException e) {
          log.error(e);
        }
      }
      monitoredResource = file;
    } else if (!SpringPluginConfiguration.SKIP_NON_FILE_XMLS) {
      URL url = getURL(res);
      if (url != null) {
        resource = findResourceByUrl(monitoredXmls, url);

        if (resource != null) {
          return resource;
        }

        // Only file URLs are announced through infoEcho. Other URLs are logged at info level, yet
        // an entry is still created for them when a modification time is available.
        if (ResourceUtils.isFileURL(url)) {
          log.infoEcho("Monitoring Spring bean definitions in '{}'.", new Object[] { url });
        } else {
          log.info("Found Spring bean definitions in '{}'.", new Object[] { url });
        }

        URLResource xmlRes = new URLResource(url);
        if (xmlRes.lastModified() > 0) {
          resource = new XmlBeanDefinitionResource(url, bdr, res, xmlRes);
        }
      }
      monitoredResource = url;
    }
    if (resource != null) {
      XmlBeanDefinitionResource parent = data.getCurrentResource();
      // A file opened while another is current becomes that parent's import, so only files that
      // are read first become top-level entries checked by checkAndReload.
      if (parent != null) {
        // this child monitor is bound to the parent monitor
        log.info("bind " + monitoredResource + " to parent resource " + parent + " as import");
        parent.addImport(resource);
      } else {
        log.info("Monitored xml " + monitoredResource + " as resource " + resource + ".");
        monitoredXmls.add(resource);
      }
    }
    return resource;
  }

  private static XmlBeanDefinitionResource findResourceByFile(List<XmlBeanDefinitionResource> monitoredXmls, File file) throws MalformedURLException {
    // A file and a URL for the same file are matched the same way, through the file's URL.
    return findResourceByUrl(monitoredXmls, ResourceUtil.makeURL(file));
  }

  /**
   * The first top-level entry that holds the URL, itself or among its imports, wins.
   */
  private static XmlBeanDefinitionResource findResourceByUrl(List<XmlBeanDefinitionResource> monitoredXmls, URL url) {
    for (Object monitoredXml : monitoredXmls) {
      XmlBeanDefinitionResource res = (XmlBeanDefinitionResource) monitoredXml;
      XmlBeanDefinitionResource candidate = res.getXmlBeanDefinitionIfPresent(url);
      if (candidate != null) {
        return candidate;
      }
    }
    return null;
  }

  private static List<XmlBeanDefinitionResource> getMonitoredXmls(JrDefaultListableBeanFactory bf) {
    return bf.getBeanFactoryData().getMonitoredXmls();
  }

  /**
   * Regular files are monitored directly, while directories yield null. URLs inside jars yield
   * null. A resource with neither a file nor a URL is logged as a warning.
   */
  public static MonitoredResource getMonitoredResource(Resource resource) {
    File file = getFile(resource);
    if (file != null) {
      if (file.isFile()) {
        return new MonitoredResource(new FileResource(file));
      } else {
        return null;
      }
    }
    URL url = getURL(resource);
    if (url != null) {
      if (ResourceUtils.isJarURL(url)) {
        // resources inside jars are not monitored
        return null;
      }
      return new MonitoredResource(ResourceUtil.asResource(url));
    }
    log.warn("Cannot monitor properties in resource {}", resource);
    return null;
  }

  /**
   * When getFile throws an IOException, a file URL is converted to a File instead. The info
   * message is logged only if that conversion does not return. Any other Throwable is logged and
   * null is returned.
   */
  private static File getFile(Resource res) {
    try {
      return res.getFile();
    } catch (IOException e) {
      try {
        if (ResourceUtils.isFileURL(res.getURL())) {
          return ResourceUtils.getFile(res.getURL());
        }
      } catch (Exception e1) {
        // ignorable exception here
      }
      log.info("Failed to get file from resource: {}", e.getMessage());
    }
    catch (Throwable e) {
      if (log.isEnabled()) {
        log.info("Getting file for '" + getURL(res) + "' failed with: " + e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Returns null when the resource cannot give a URL, and callers treat that as "not found".
   */
  private static URL getURL(Resource res) {
    try {
      return res.getURL();
    } catch (IOException e) {
      // ignore
    }
    return null;
  }

}
