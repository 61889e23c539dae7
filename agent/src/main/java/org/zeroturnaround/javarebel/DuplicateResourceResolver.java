package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pairs the resources a loader has without rebel.xml replacement with the ones it has with it,
 * so that a framework can keep working with the original URL while reading the replaced one.
 * <p>
 * An original URL counts as remapped when its root (the URL minus one of the given resource
 * paths) also holds a rebel.xml. Remapped originals are matched in order with the replaced URLs
 * that are not among the originals.
 */
public class DuplicateResourceResolver {

  private static final String REBEL_XML = "rebel.xml";

  private final List originals;
  private final List newURLs = new ArrayList();
  private final Map remapped = new HashMap();

  /**
   * @param transparentResult URLs found without replacement
   * @param replacedResult URLs found with replacement
   * @param rebelXmlURLs rebel.xml URLs found without replacement
   * @param paths resource paths that were looked up, e.g. "META-INF/persistence.xml"
   */
  public DuplicateResourceResolver(List transparentResult, List replacedResult, List rebelXmlURLs, String[] paths) {
    originals = transparentResult == null ? new ArrayList() : new ArrayList(transparentResult);

    List rebelRoots = new ArrayList();
    if (rebelXmlURLs != null) {
      for (Iterator it = rebelXmlURLs.iterator(); it.hasNext();) {
        String root = rootOf(String.valueOf(it.next()), new String[] { REBEL_XML });
        if (root != null) {
          rebelRoots.add(root);
        }
      }
    }

    // Replaced URLs that are not originals stand in for remapped originals, or are new.
    List candidates = new ArrayList();
    if (replacedResult != null) {
      for (Iterator it = replacedResult.iterator(); it.hasNext();) {
        Object url = it.next();
        if (!containsURL(originals, url)) {
          candidates.add(url);
        }
      }
    }

    for (Iterator it = originals.iterator(); it.hasNext() && !candidates.isEmpty();) {
      URL original = (URL) it.next();
      String root = rootOf(original.toExternalForm(), paths);
      if (root != null && rebelRoots.contains(root)) {
        remapped.put(original.toExternalForm(), candidates.remove(0));
      }
    }
    newURLs.addAll(candidates);
  }

  /**
   * @return the name of the rebel.xml resource
   */
  public static String getRebelXMLFileName() {
    return REBEL_XML;
  }

  /**
   * @return the original URLs, remapped ones included, followed by the URLs found only with
   *   replacement
   */
  public List getAllOriginalOrNewURLs() {
    List result = new ArrayList(originals);
    result.addAll(newURLs);
    return result;
  }

  /**
   * @return the replacing URL if the original was remapped, otherwise the URL itself
   */
  public URL replaceOriginalIfRemapped(URL url) {
    if (url == null) {
      return null;
    }
    URL replacement = (URL) remapped.get(url.toExternalForm());
    return replacement != null ? replacement : url;
  }

  private static String rootOf(String url, String[] paths) {
    if (paths == null) {
      return null;
    }
    for (int i = 0; i < paths.length; i++) {
      String path = paths[i].startsWith("/") ? paths[i].substring(1) : paths[i];
      if (url.endsWith(path)) {
        return url.substring(0, url.length() - path.length());
      }
    }
    return null;
  }

  private static boolean containsURL(List urls, Object url) {
    // URL.equals may resolve host names, so external forms are compared instead.
    String form = String.valueOf(url);
    for (Iterator it = urls.iterator(); it.hasNext();) {
      if (form.equals(String.valueOf(it.next()))) {
        return true;
      }
    }
    return false;
  }

}
