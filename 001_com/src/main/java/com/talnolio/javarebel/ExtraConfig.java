package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The parts of a rebel.xml besides the application's name and version (&lt;classpath&gt;,
 * &lt;web&gt;, ...), with the file they came from.
 */
public class ExtraConfig implements Serializable {

  private final List elements;
  private final String source;

  private ExtraConfig(List elements, String source) {
    this.elements = elements;
    this.source = source;
  }

  public String toString() {
    return source + elements;
  }

  /**
   * Null when the root has no element besides &lt;name&gt; and &lt;version&gt;.
   */
  static ExtraConfig fromXml(Element root, String source) {
    List names = new ArrayList();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && !"name".equals(n.getNodeName()) && !"version".equals(n.getNodeName())) {
        names.add(n.getNodeName());
      }
    }
    return names.isEmpty() ? null : new ExtraConfig(names, source);
  }
}
