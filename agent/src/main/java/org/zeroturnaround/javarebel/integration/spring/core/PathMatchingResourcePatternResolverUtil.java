package org.zeroturnaround.javarebel.integration.spring.core;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.ResourceUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Called by the code that PathMatchingResourcePatternResolverCBP puts into findPathMatchingResources.
 */
public class PathMatchingResourcePatternResolverUtil {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * @return the root directory path without its classpath prefix, as the rebel roots are looked up
   */
  public static String getRootDirPath(String rootDirPath) {
    if (rootDirPath == null) {
      return null;
    }
    if (rootDirPath.startsWith(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX)) {
      return rootDirPath.substring(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX.length());
    }
    if (rootDirPath.startsWith(ResourceUtils.CLASSPATH_URL_PREFIX)) {
      return rootDirPath.substring(ResourceUtils.CLASSPATH_URL_PREFIX.length());
    }
    return rootDirPath;
  }

  /**
   * Drops the resources found under <code>rootResource</code> whose path below it is also under a rebel root.
   * Any failure leaves the resources as found.
   */
  public static Collection filter(ScanHelper scanHelper, Resource rootResource, String rootDirPath, Collection resources) {
    if (scanHelper == null || rootResource == null || resources == null || resources.isEmpty()) {
      return resources;
    }
    try {
      String rootUrl = rootResource.getURL().toExternalForm();
      Set result = new LinkedHashSet();
      for (Iterator it = resources.iterator(); it.hasNext(); ) {
        Resource resource = (Resource) it.next();
        String url = resource.getURL().toExternalForm();
        if (url.startsWith(rootUrl) && scanHelper.isExcluded(rootUrl, url.substring(rootUrl.length()))) {
          log.info("Excluding {} found under {}", url, rootDirPath);
          continue;
        }
        result.add(resource);
      }
      return result;
    } catch (IOException e) {
      return resources;
    }
  }
}
