/*
 * Removes duplicates from a classpath*: pattern search when the same relative path appears both
 * under a root reported by IntegrationFactory.findRebelResources and under an ordinary root.
 * filter wraps filterInternal and returns the unfiltered result if any throwable occurs.
 * filterInternal strips the prefix and turns root resources and rebel roots into external URL
 * strings. It then makes two passes over the results: the first counts each path relative to every
 * matching root and notes whether any match lies under a rebel root; the second removes the
 * ordinary copy of a non-directory path counted exactly twice with a rebel copy.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class PathMatchingResourcePatternResolverUtil
{

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Per-sub-path tally: how many (resource, root) prefix matches produce the path, and whether any
   * of them was under a rebel root.
   */
  private static class SubPathInfo
  {
    public int count;
    public boolean foundByRebel;
  }

  /**
   * Removes from result[] the non-rebel copies of non-directory resources
   * whose sub path is found under both a rebel and a non-rebel root directory.
   * 
   * Example if we are searching classpath*:*.xml, it means:
   * resolver.getResources(rootDirPath = "classpath*:") will return rootDirResources
   * and resolver.findPathMatchingResources("classpath*:*.xml") will return result
   */
  public static Resource[] filter(PathMatchingResourcePatternResolver resolver, String rootDirPath, Resource[] rootDirResources, Resource[] result)
  {
    try
    {
      return filterInternal(resolver, rootDirPath, rootDirResources, result);
    }
    catch (Throwable t)
    {
      log.error(t);
    }
    return result;
  }

  private static Resource[] filterInternal(PathMatchingResourcePatternResolver resolver, String rootDirPath, Resource[] rootDirResources, Resource[] result)
  {
    // Any root path without the classpath*: prefix is returned unchanged.
    if (!rootDirPath.startsWith(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX))
      return result;
    // Example: "classpath*:conf/" becomes "conf/", the path passed to findRebelResources.
    rootDirPath = rootDirPath.substring(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX.length());

    // An ArrayList is needed because Arrays.asList is fixed-size and the second pass removes
    // through the iterator.
    List list = new ArrayList(Arrays.asList(result));

    Set rootDirURLs = getURLs(rootDirResources);

    Set rebelRootDirURLs = getRebelURLs(resolver.getClassLoader(), rootDirPath);
    Map infos = new HashMap();

    // populate map
    Iterator it = list.iterator();
    while (it.hasNext())
    {
      Resource resource = (Resource)it.next();
      String url = getURL(resource);
      if (url == null)
        continue;

      Iterator rootDirIt = rootDirURLs.iterator();
      while (rootDirIt.hasNext())
      {
        String rootURL = (String)rootDirIt.next();
        // A resource that starts with several root URLs is counted once for each of them.
        if (!url.startsWith(rootURL))
          continue;

        // Example: root file:/a/classes/ and resource file:/a/classes/x.xml give sub path x.xml;
        // x.xml under a second root file:/b/ raises the count to 2.
        String subPath = url.substring(rootURL.length());
        boolean foundByRebel = rebelRootDirURLs.contains(rootURL);

        SubPathInfo info = (SubPathInfo)infos.get(subPath);
        if (info == null) {
          info = new SubPathInfo();
          infos.put(subPath, info);
        }
        info.count++;
        if (foundByRebel) {
          info.foundByRebel = true;
        }
      }
    }

    // remove non-rebel duplicates from the list
    Iterator removeIt = list.iterator();
    while (removeIt.hasNext())
    {
      Resource resource = (Resource)removeIt.next();
      String url = getURL(resource);
      if (url == null)
        continue;

      Iterator rootDirIt = rootDirURLs.iterator();
      while (rootDirIt.hasNext())
      {
        String rootURL = (String)rootDirIt.next();
        if (!url.startsWith(rootURL))
          continue;


        String subPath = url.substring(rootURL.length());
        boolean isDirectory = subPath.endsWith("/");

        boolean foundByRebel = rebelRootDirURLs.contains(rootURL);

        // The first pass saw the same URL and root, so this entry exists.
        SubPathInfo info = (SubPathInfo)infos.get(subPath);
        // Example: x.xml under one rebel root and one ordinary root has count 2 and foundByRebel
        // true, so the ordinary copy is dropped; a count of 3, or a path ending in "/", keeps
        // every copy.
        if (info.count == 2 && info.foundByRebel && !foundByRebel && !isDirectory)
        {
          // there are both rebel and non-rebel versions of this path
          // exclude the non-rebel resource
          removeIt.remove();
          if (log.isEnabled())
            log.log("Excluding " + resource);
        }
      }
    }
    // A new array is returned even when nothing was removed.
    result = (Resource[])list.toArray(new Resource[list.size()]);
    return result;
  }

  private static String getURL(Resource resource)
  {
    String url = null;
    try
    {
      url = resource.getURL().toExternalForm();
      // Spaces become %20 before prefix matching; a resource whose getURL throws IOException
      // yields null and is skipped by every caller here.
      url = url.replaceAll(" ", "%20");// encode spaces
    } catch (IOException e) {
      // resources without a URL are skipped
    }
    return url;
  }

  private static Set getURLs(Resource[] resources)
  {
    // The LinkedHashSet drops repeated roots and keeps their original order.
    Set result = new LinkedHashSet();
    for (int i = 0; i < resources.length; i++)
    {
      Resource resource = resources[i];
      String url = getURL(resource);
      if (url != null)
        result.add(url);
    }
    return result;
  }

  private static Set getRebelURLs(ClassLoader loader, String path)
  {
    Set result = new LinkedHashSet();
    // A null enumeration gives an empty set, so no root counts as rebel and nothing is removed.
    Enumeration rebelUrls = IntegrationFactory.getInstance().findRebelResources(loader, path);
    if (rebelUrls != null)
    {
      while (rebelUrls.hasMoreElements())
      {
        URL url = (URL)rebelUrls.nextElement();
        result.add(url.toExternalForm());
      }
    }
    return result;
  }

}
