package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Conversions between URLs, files, class paths and {@link Resource}s. URL based resources read
 * their content without URL connection caches, so a changed jar or file is seen at once.
 */
public class ResourceUtil {

  /**
   * A resource backed by the URL, or <code>null</code> for a <code>null</code> URL.
   */
  public static Resource asResource(URL url) {
    if (url == null)
      return null;
    return new URLResource(url);
  }

  /**
   * Resources for the URLs in the enumeration, in order. <code>null</code> gives an empty array.
   */
  public static Resource[] asResources(Enumeration urls) {
    List list = new ArrayList();
    while (urls != null && urls.hasMoreElements())
      list.add(urls.nextElement());
    return asResources(list);
  }

  /**
   * Resources for the URLs in the collection, in order. <code>null</code> gives an empty array.
   */
  public static Resource[] asResources(Collection urls) {
    if (urls == null)
      return new Resource[0];
    Resource[] result = new Resource[urls.size()];
    int i = 0;
    for (Iterator it = urls.iterator(); it.hasNext();)
      result[i++] = asResource((URL) it.next());
    return result;
  }

  /**
   * The URLs of the enumeration as an array. <code>null</code> gives an empty array.
   */
  public static URL[] toURLs(Enumeration en) {
    List list = new ArrayList();
    while (en != null && en.hasMoreElements())
      list.add(en.nextElement());
    return (URL[]) list.toArray(new URL[list.size()]);
  }

  /**
   * The class file of the named class, looked up with
   * {@link ClassResourceSource#getLocalResource(String)}; <code>a.B</code> is looked up as
   * <code>a/B.class</code>.
   */
  public static Resource getClassResource(ClassResourceSource source, String className) {
    return source.getLocalResource(className.replace('.', '/') + ".class");
  }

  /**
   * Opens the URL bypassing URL connection caches. <code>null</code> or a failure to open gives
   * <code>null</code>.
   */
  public static InputStream asInputStream(URL url) {
    if (url == null)
      return null;
    try {
      return openConnection(url).getInputStream();
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * Opens the URL as is, with the default connection settings. <code>null</code> or a failure to
   * open gives <code>null</code>.
   */
  public static InputStream asRawInputStream(URL url) {
    if (url == null)
      return null;
    try {
      return url.openStream();
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * The file of a <code>file:</code> URL, or the jar file of a <code>jar:file:</code> URL.
   * Other URLs and <code>null</code> give <code>null</code>.
   */
  public static File getFileFromURL(URL url) {
    if (url == null)
      return null;
    if ("jar".equals(url.getProtocol())) {
      String spec = url.getPath();
      int sep = spec.indexOf("!/");
      if (sep != -1)
        spec = spec.substring(0, sep);
      try {
        return getFileFromURL(new URL(spec));
      }
      catch (MalformedURLException e) {
        return null;
      }
    }
    if (!"file".equals(url.getProtocol()))
      return null;
    try {
      return new File(url.toURI());
    }
    catch (URISyntaxException e) {
      // fall through to the decoded path
    }
    catch (IllegalArgumentException e) {
      // fall through to the decoded path
    }
    try {
      return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e) {
      return new File(url.getPath());
    }
  }

  /**
   * A file from either a URL (see {@link #getFileFromURL(URL)}) or a plain path.
   * <code>null</code> gives <code>null</code>.
   */
  public static File getFileFromPathOrURL(String pathOrURL) {
    if (pathOrURL == null)
      return null;
    URL url;
    try {
      url = new URL(pathOrURL);
    }
    catch (MalformedURLException e) {
      return new File(pathOrURL);
    }
    return getFileFromURL(url);
  }

  /**
   * The URL of the file or directory.
   */
  public static URL makeURL(File file) throws MalformedURLException {
    return file.toURI().toURL();
  }

  /**
   * The URL of an entry below a directory, or inside a jar file when <code>file</code> is not a
   * directory, e.g. <code>jar:file:/a/b.jar!/WEB-INF/classes/x</code>.
   */
  public static URL makeURL(File file, String entry) throws MalformedURLException {
    while (entry.startsWith("/"))
      entry = entry.substring(1);
    if (file.isDirectory())
      return new File(file, entry).toURI().toURL();
    return new URL("jar:" + makeURL(file).toExternalForm() + "!/" + entry);
  }

  /**
   * The class path string of the URLs, using the platform path separator. Local files are given
   * by their paths, other URLs in external form; <code>null</code> elements are skipped.
   */
  public static String toClassPath(URL[] urls) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; urls != null && i < urls.length; i++) {
      if (urls[i] == null)
        continue;
      File f = "file".equals(urls[i].getProtocol()) ? getFileFromURL(urls[i]) : null;
      String element = f != null ? f.getPath() : urls[i].toExternalForm();
      if (sb.length() > 0)
        sb.append(File.pathSeparatorChar);
      sb.append(element);
    }
    return sb.toString();
  }

  /**
   * Joins two class path strings with the platform path separator; an empty or
   * <code>null</code> part is left out.
   */
  public static String concatClassPath(String first, String second) {
    if (first == null || first.length() == 0)
      return second == null ? "" : second;
    if (second == null || second.length() == 0)
      return first;
    return first + File.pathSeparatorChar + second;
  }

  private static URLConnection openConnection(URL url) throws IOException {
    URLConnection conn = url.openConnection();
    conn.setUseCaches(false);
    return conn;
  }

  /**
   * A resource read from its URL on each access. Entries of a jar file report the jar file's
   * modification time.
   */
  private static class URLResource implements Resource {
    private final URL url;

    URLResource(URL url) {
      this.url = url;
    }

    public byte[] getBytes() {
      InputStream in = asInputStream(url);
      if (in == null)
        return null;
      try {
        return IoUtil.getBytes(in);
      }
      catch (IOException e) {
        return null;
      }
      finally {
        IoUtil.closeStream(in);
      }
    }

    public long lastModified() {
      File file = getFileFromURL(url);
      if (file != null)
        return file.lastModified();
      try {
        URLConnection conn = openConnection(url);
        long result = conn.getLastModified();
        IoUtil.closeStream(conn.getInputStream());
        return result;
      }
      catch (IOException e) {
        return 0;
      }
    }

    public URL toURL() {
      return url;
    }

    public String toString() {
      return url.toString();
    }
  }
}
