package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Tells file URLs from jar URLs and turns them into files.
 */
public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    String protocol = url.getProtocol();
    return "file".equals(protocol) || "vfsfile".equals(protocol);
  }

  /**
   * An entry inside a jar (jar:, zip:, wsjar: or vfszip: URL).
   */
  public static boolean isJarURL(URL url) {
    String protocol = url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol) || "vfszip".equals(protocol);
  }

  /**
   * The file of a file URL, or the jar file of a jar URL.
   *
   * @throws IllegalArgumentException for URLs of no file
   */
  public static File getFile(URL url) {
    URL u = url;
    if ("vfsfile".equals(u.getProtocol())) {
      try {
        u = new URL("file", u.getHost(), u.getPort(), u.getFile());
      }
      catch (MalformedURLException e) {
        throw new IllegalArgumentException(url + " cannot be resolved to a file");
      }
    }
    File file = ResourceUtil.getFileFromURL(u);
    if (file == null)
      throw new IllegalArgumentException(url + " cannot be resolved to a file");
    return file;
  }

  /**
   * The URL of the jar file that a jar entry URL points into; a URL of no entry is returned as is.
   */
  public static URL extractJarFileURL(URL jarUrl) throws MalformedURLException {
    String urlFile = jarUrl.getFile();
    int sep = urlFile.indexOf("!/");
    if (sep == -1)
      return jarUrl;
    String jarFile = urlFile.substring(0, sep);
    try {
      return new URL(jarFile);
    }
    catch (MalformedURLException e) {
      // the jar file part is a plain path
      if (!jarFile.startsWith("/"))
        jarFile = "/" + jarFile;
      return new URL("file:" + jarFile);
    }
  }
}
