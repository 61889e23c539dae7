package com.talnolio.javarebel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.talnolio.javarebel.conf.PropertyManager;

/**
 * The parts of a rebel.xml besides the application's name and version (&lt;classpath&gt;,
 * &lt;web&gt;, ...), with the file they came from, and the directories of its
 * &lt;classpath&gt;&lt;dir name="..."/&gt; and &lt;web&gt;&lt;link target="/"&gt;&lt;dir name="..."/&gt;
 * entries (<code>${...}</code> in a name expanded).
 */
public class ExtraConfig implements Serializable {

  private final List elements;
  private final String source;
  private final List classpathDirs;
  private final List webDirs;

  private ExtraConfig(List elements, String source, List classpathDirs, List webDirs) {
    this.elements = elements;
    this.source = source;
    this.classpathDirs = classpathDirs;
    this.webDirs = webDirs;
  }

  /**
   * The &lt;classpath&gt; directories (File), in the order of the file.
   */
  public List getClasspathDirs() {
    return classpathDirs;
  }

  /**
   * The directories (File) linked to the web app root, &lt;web&gt;&lt;link target="/"&gt;, in the order of the file.
   */
  public List getWebDirs() {
    return webDirs;
  }

  public String toString() {
    return source + elements + classpathDirs;
  }

  /**
   * Null when the root has no element besides &lt;name&gt; and &lt;version&gt;.
   */
  static ExtraConfig fromXml(Element root, String source) {
    List names = new ArrayList();
    List dirs = new ArrayList();
    List webDirs = new ArrayList();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && !"name".equals(n.getNodeName()) && !"version".equals(n.getNodeName())) {
        names.add(n.getNodeName());
      }
      if (n instanceof Element && "classpath".equals(n.getNodeName())) {
        addDirs(n, source, "class path dir", dirs);
      }
      if (n instanceof Element && "web".equals(n.getNodeName())) {
        for (Node l = n.getFirstChild(); l != null; l = l.getNextSibling()) {
          if (!(l instanceof Element) || !"link".equals(l.getNodeName())) continue;
          String target = ((Element) l).getAttribute("target").trim();
          if ("/".equals(target) || target.length() == 0) addDirs(l, source, "web root", webDirs);
          else RebelLog.log("rebel.xml (" + source + ") web link to '" + target + "' skipped: only the root '/' is linked.");
        }
      }
    }
    return names.isEmpty() ? null : new ExtraConfig(names, source, dirs, webDirs);
  }

  private static void addDirs(Node parent, String source, String what, List dirs) {
    for (Node d = parent.getFirstChild(); d != null; d = d.getNextSibling()) {
      if (d instanceof Element && "dir".equals(d.getNodeName()) && ((Element) d).hasAttribute("name")) {
        File dir = new File(PropertyManager.getInstance().resolve(((Element) d).getAttribute("name").trim()));
        RebelLog.log("rebel.xml (" + source + ") " + what + ": " + dir.getAbsolutePath());
        dirs.add(dir);
      }
    }
  }
}
