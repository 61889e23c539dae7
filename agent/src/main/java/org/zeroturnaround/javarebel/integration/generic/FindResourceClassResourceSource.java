/*
 * Answers lookups by calling the loader's findResource and findResources through reflection, since
 * ClassLoader declares them protected. A class name becomes a path before the lookup, e.g. com.a.B
 * becomes com/a/B.class.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * A class resource source that answers through the loader's own findResource and findResources
 * methods, so only what the loader itself holds (not its parents) is seen.
 */
public class FindResourceClassResourceSource implements ClassResourceSource {

  private final ClassLoader loader;

  public FindResourceClassResourceSource(ClassLoader loader) {
    this.loader = loader;
  }

  public Resource getClassResource(String className) {
    return getLocalResource(className.replace('.', '/') + ".class");
  }

  public Resource getLocalResource(String name) {
    URL url = (URL) call("findResource", name);
    return url == null ? null : ResourceUtil.asResource(url);
  }

  public Resource[] getLocalResources(String name) {
    Enumeration urls = (Enumeration) call("findResources", name);
    return urls == null ? null : ResourceUtil.asResources(urls);
  }

  private Object call(String method, String name) {
    // Walks up from the loader's runtime class, so the most-derived declaration is the one
    // invoked.
    for (Class c = loader.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(method, new Class[] { String.class });
        m.setAccessible(true);
        return m.invoke(loader, new Object[] { name });
      }
      catch (NoSuchMethodException e) {
        // look in the superclass
      }
      catch (Exception e) {
        // Any other failure, including one thrown by the lookup itself, counts as not found.
        return null;
      }
    }
    // Reached only when no class in the chain declares the method.
    return null;
  }

  public String toString() {
    return "FindResourceClassResourceSource(" + loader + ")";
  }
}
