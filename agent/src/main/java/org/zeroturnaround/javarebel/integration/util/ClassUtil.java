package org.zeroturnaround.javarebel.integration.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Conversions between class names and class file resources.
 */
public class ClassUtil {

  /**
   * The resource name of a class file, e.g. <code>a.b.C$D</code> gives <code>a/b/C$D.class</code>.
   */
  public static String getResourecName(String className) {
    return className.replace('.', '/') + ".class";
  }

  /**
   * Reads the class file of the named class as the loader sees it. A <code>null</code> loader
   * means the system class loader.
   *
   * @throws FileNotFoundException if the loader has no class file for the name
   */
  public static byte[] getBytecode(ClassLoader cl, String className) throws IOException {
    String resource = getResourecName(className);
    InputStream in = cl == null ? ClassLoader.getSystemResourceAsStream(resource) : cl.getResourceAsStream(resource);
    if (in == null)
      throw new FileNotFoundException("Class file not found: " + resource);
    try {
      return IoUtil.getBytes(in);
    }
    finally {
      IoUtil.closeStream(in);
    }
  }
}
