package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * The class and resource lookups of one RebelRuntime: class files from the class path dirs of the
 * rebel.xml that the loader's resource source serves, then from the source itself, and classes
 * defined from bytes, which take the place of their class files.
 */
class RebelResourceProvider {

  private final RebelRuntime runtime;
  private final ClassResourceSource source;
  /**
   * Dotted class name to the ClassBytes2 it was last defined with.
   */
  private final Map defined = Collections.synchronizedMap(new HashMap());
  /**
   * The rebel.xml class path dirs, read on first use and again after reinitialize.
   */
  private volatile DirResourceSource dirs;

  RebelResourceProvider(RebelRuntime runtime, ClassResourceSource source) {
    this.runtime = runtime;
    this.source = source;
  }

  /**
   * The bytes a class was defined with, else its class file, or null.
   */
  Resource findClassResource(String className) {
    Resource r = getSourceResource(className);
    return r != null ? r : getRebelResource(className);
  }

  /**
   * The class file as the resource source sees it now, or null.
   */
  Resource getRebelResource(String className) {
    if (source == null) return null;
    Resource r = getRebelXmlDirs().getClassResource(className);
    return r != null ? r : source.getClassResource(className);
  }

  private DirResourceSource getRebelXmlDirs() {
    if (dirs == null) {
      Resource xml = source.getLocalResource("rebel.xml");
      RebelXmlConfig config = xml == null ? null : RebelXmlConfig.parse(xml.getBytes(), String.valueOf(xml.toURL()));
      dirs = new DirResourceSource(config == null || config.getExtras() == null ? Collections.EMPTY_LIST : config.getExtras().getClasspathDirs());
    }
    return dirs;
  }

  Resource getSourceResource(String className) {
    return (Resource) defined.get(className);
  }

  boolean hasRebelSource() {
    return source != null;
  }

  Resource defineResource(String className, byte[] bytes) {
    Resource r = new ClassBytes2(className, bytes);
    defined.put(className, r);
    return r;
  }

  /**
   * The loader's class path changed: classes defined from bytes are looked up again, and the
   * rebel.xml is read again.
   */
  void reinitialize() {
    defined.clear();
    dirs = null;
  }

  /**
   * A generated class resource, or the class file of a class defined from bytes, is served by
   * findResource.
   */
  boolean isResourceReplaced(String name) {
    if (runtime.findReloadableClassResource(name) != null) return true;
    return name.endsWith(".class") && getSourceResource(name.substring(0, name.length() - 6).replace('/', '.')) != null;
  }

  /**
   * The roots the resource source serves; with onlyManaged, only those holding managed classes.
   */
  URL[] getURLs(boolean onlyManaged) {
    List result = new ArrayList();
    Resource[] roots = source == null ? null : source.getLocalResources("");
    for (int i = 0; roots != null && i < roots.length; i++) {
      URL url = roots[i].toURL();
      if (url != null && (!onlyManaged || "file".equals(url.getProtocol()))) result.add(url);
    }
    return (URL[]) result.toArray(new URL[result.size()]);
  }

  /**
   * A generated class resource is served by the class file it comes from.
   */
  URL findResource(String name) {
    String base = runtime.findReloadableClassResource(name);
    if (base != null) name = base;
    if (name.endsWith(".class")) {
      Resource r = getSourceResource(name.substring(0, name.length() - 6).replace('/', '.'));
      if (r != null) return r.toURL();
    }
    Resource r = source == null ? null : source.getLocalResource(name);
    return r == null ? null : r.toURL();
  }

  Enumeration findResources(String name) {
    return findRebelResources(name);
  }

  Enumeration findRebelResources(String name) {
    List result = new ArrayList();
    Resource[] rs = source == null ? null : source.getLocalResources(name);
    for (int i = 0; rs != null && i < rs.length; i++) {
      if (rs[i] != null && rs[i].toURL() != null) result.add(rs[i].toURL());
    }
    return Collections.enumeration(result);
  }
}
