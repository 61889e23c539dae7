/*
 * Turns a Spring Resource into a URL, trying getURL first and then the file's URI. It returns null
 * for a null resource or when neither attempt works.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.hibernate;

import java.io.File;
import java.net.URL;

import org.springframework.core.io.Resource;

public class ResourceHelper {

  public static URL toUrl(Resource resource) {
    if (resource == null) {
      return null;
    }
    try {
      URL url = resource.getURL();
      if (url != null) {
        return url;
      }
    }
    catch (Exception e) {
    }
    try {
      File file = resource.getFile();
      if (file == null) {
        return null;
      }
      return file.toURI().toURL();
    }
    catch (Exception e) {
    }
    return null;
  }
}
