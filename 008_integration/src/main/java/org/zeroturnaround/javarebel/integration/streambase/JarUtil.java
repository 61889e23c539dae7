/*
 * Builds a jar: URL for one entry inside an opened jar file. It returns null instead of throwing
 * when either argument is null or the built text is not a valid URL.
 */
package org.zeroturnaround.javarebel.integration.streambase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.LoggerFactory;

public class JarUtil {
  
  public static final String URL_PROTOCOL_FILE = "file";
  public static final String URL_PROTOCOL_JAR = "jar";
  public static final String JAR_FILE_URL_PREFIX = "jar:file:";
  public static final String JAR_URL_SEPARATOR = "!/";
  
  
  /**
   * Example: a jar named /lib/a.jar with entry com/x/A.class gives
   * jar:file:/lib/a.jar!/com/x/A.class. A MalformedURLException is logged and becomes a null
   * result.
   */
  public static URL toURL(JarFile jarFile, JarEntry jarEntry) {
    if (jarFile == null || jarEntry == null)
      return null;
    
    StringBuffer buff = new StringBuffer();
    buff.append(JAR_FILE_URL_PREFIX);
    buff.append(jarFile.getName());
    buff.append(JAR_URL_SEPARATOR);
    buff.append(jarEntry.getName());
    String urlValue = buff.toString();
    try {
      return new URL(urlValue);
    }
    catch (MalformedURLException e) {
      LoggerFactory.getInstance().error(e);
    }
    return null;
  }
}
