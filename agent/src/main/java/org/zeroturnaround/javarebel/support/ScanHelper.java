package org.zeroturnaround.javarebel.support;

import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * The rebel roots (directories named in rebel.xml) of one scanned class path directory. A resource that a
 * scan finds under another root is excluded when a rebel root holds the same path: the rebel copy wins.
 */
public class ScanHelper {

  private final Set<String> rebelRoots = new LinkedHashSet<String>();

  public ScanHelper(ClassLoader loader, String rootDirPath) {
    Enumeration urls = IntegrationFactory.getInstance().findRebelResources(loader, rootDirPath);
    while (urls != null && urls.hasMoreElements()) {
      rebelRoots.add(encode(((URL) urls.nextElement()).toExternalForm()));
    }
  }

  public boolean isRebelRoot(String rootUrl) {
    return rebelRoots.contains(encode(rootUrl));
  }

  /**
   * @param subPath the path of a resource below the scanned root directory
   * @return whether a rebel root other than <code>rootUrl</code> holds the same path
   */
  public boolean isExcluded(String rootUrl, String subPath) {
    if (rebelRoots.isEmpty() || isRebelRoot(rootUrl)) {
      return false;
    }
    for (String root : rebelRoots) {
      try {
        if (ResourceUtils.isFileURL(new URL(root)) && new java.io.File(new URL(root + encode(subPath)).toURI()).exists()) {
          return true;
        }
      } catch (Exception e) {
        // not a usable file URL: keep the resource
      }
    }
    return false;
  }

  private static String encode(String url) {
    return url.replaceAll(" ", "%20");
  }
}
