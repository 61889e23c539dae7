// Stand-in for WebSphere's application class loader com.ibm.ws.classloader.CompoundClassLoader: the members
// that CompoundClassLoaderCBP (core) and EjbCompoundClassLoaderCBP patch, over a class path of one directory
// (localFindClass, findResource, dispose, defineApplicationClass for generated classes).
package com.ibm.ws.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CompoundClassLoader extends ClassLoader {

  private File dir;

  public CompoundClassLoader(ClassLoader parent, File dir) {
    super(parent);
    this.dir = dir;
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    Class c = localFindClass(name);
    if (c == null)
      throw new ClassNotFoundException(name);
    return c;
  }

  protected Class localFindClass(String name) throws ClassNotFoundException {
    URL url = findResource(name.replace('.', '/') + ".class");
    if (url == null)
      return null;
    try {
      InputStream in = url.openStream();
      byte[] bytes = new byte[in.available()];
      int n = 0;
      while (n < bytes.length)
        n += in.read(bytes, n, bytes.length - n);
      in.close();
      return defineApplicationClass(name, bytes);
    }
    catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }

  public Class defineApplicationClass(String name, byte[] bytes) {
    return defineClass(name, bytes, 0, bytes.length);
  }

  public URL findResource(String name) {
    File f = dir == null ? null : new File(dir, name);
    if (f == null || !f.isFile())
      return null;
    try {
      return f.toURI().toURL();
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  public void dispose() {
    dir = null;
  }
}
