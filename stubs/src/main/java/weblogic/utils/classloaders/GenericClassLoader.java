// Stand-in for WebLogic's weblogic.utils.classloaders.GenericClassLoader (not served by any registry):
// only the members that GenericClassLoaderCBP patches or calls, a class path of directories searched by
// the class finders that are added.
package weblogic.utils.classloaders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class GenericClassLoader extends ClassLoader {

  private final List<File> finders = new ArrayList<File>();

  public GenericClassLoader(ClassLoader parent) {
    super(parent);
  }

  /**
   * Each finder must be a directory File, cast without a check, unlike WebLogic's loader, which
   * takes ClassFinder objects.
   */
  public void addClassFinder(Object finder) {
    finders.add((File) finder);
  }

  public void addClassFinderFirst(Object finder) {
    finders.add(0, (File) finder);
  }

  public void close() {
    finders.clear();
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    URL url = findResource(name.replace('.', '/') + ".class");
    if (url == null)
      throw new ClassNotFoundException(name);
    try {
      InputStream in = url.openStream();
      byte[] bytes = new byte[in.available()];
      int n = 0;
      while (n < bytes.length)
        n += in.read(bytes, n, bytes.length - n);
      in.close();
      return defineClass(name, bytes, 0, bytes.length);
    }
    catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }

  public URL findResource(String name) {
    for (File dir : finders) {
      File f = new File(dir, name);
      if (f.isFile()) {
        try {
          return f.toURI().toURL();
        }
        catch (MalformedURLException e) {
          return null;
        }
      }
    }
    return null;
  }

  public Enumeration<URL> findResources(String name) {
    URL url = findResource(name);
    return Collections.enumeration(url == null ? Collections.<URL>emptyList() : Collections.singletonList(url));
  }
}
