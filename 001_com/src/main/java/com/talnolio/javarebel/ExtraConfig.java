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
 * &lt;classpath&gt;&lt;dir name="..."/&gt; entries (<code>${...}</code> in a name expanded).
 */
public class ExtraConfig implements Serializable {

  private final List elements;
  private final String source;
  private final List classpathDirs;

  private ExtraConfig(List elements, String source, List classpathDirs) {
    this.elements = elements;
    this.source = source;
    this.classpathDirs = classpathDirs;
  }

  /**
   * The &lt;classpath&gt; directories (File), in the order of the file.
   */
  public List getClasspathDirs() {
    return classpathDirs;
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
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && !"name".equals(n.getNodeName()) && !"version".equals(n.getNodeName())) {
        names.add(n.getNodeName());
      }
      if (n instanceof Element && "classpath".equals(n.getNodeName())) {
        for (Node d = n.getFirstChild(); d != null; d = d.getNextSibling()) {
          if (d instanceof Element && "dir".equals(d.getNodeName()) && ((Element) d).hasAttribute("name")) {
            File dir = new File(PropertyManager.getInstance().resolve(((Element) d).getAttribute("name").trim()));
            RebelLog.log("rebel.xml (" + source + ") class path dir: " + dir.getAbsolutePath());
            dirs.add(dir);
          }
        }
      }
    }
    return names.isEmpty() ? null : new ExtraConfig(names, source, dirs);
  }
}
