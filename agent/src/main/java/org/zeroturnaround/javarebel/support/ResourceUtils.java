package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URL helpers for resources that live in files or in jars.
 */
public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  public static boolean isJarURL(URL url) {
    String protocol = url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
  }

  /**
   * The file a "file:" URL (or a jar URL's jar file) points at; escapes such as %20 are decoded.
   */
  public static File getFile(URL url) {
    if (isJarURL(url)) {
      try {
        url = extractJarFileURL(url);
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(url.toString(), e);
      }
    }
    try {
      return new File(new URI(url.toString().replace(" ", "%20")).getSchemeSpecificPart());
    } catch (URISyntaxException e) {
      return new File(url.getFile());
    }
  }

  /**
   * The URL of the jar file itself, from a URL of an entry in it ("jar:file:/a.jar!/b" gives
   * "file:/a.jar").
   */
  public static URL extractJarFileURL(URL jarUrl) throws MalformedURLException {
    String file = jarUrl.getFile();
    int sep = file.indexOf("!/");
    if (sep != -1)
      file = file.substring(0, sep);
    try {
      return new URL(file);
    } catch (MalformedURLException e) {
      return new URL("file:" + (file.startsWith("/") ? file : "/" + file));
    }
  }
}
