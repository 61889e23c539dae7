package com.talnolio.javarebel;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The application a rebel.xml describes, by its &lt;name&gt; element.
 */
public class PluginConfig implements Serializable {

  private final String name;

  private PluginConfig(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  /**
   * Null when the element has no non-empty &lt;name&gt; child.
   */
  static PluginConfig fromXml(Element project) {
    String name = childText(project, "name");
    return name == null ? null : new PluginConfig(name);
  }

  static String childText(Element parent, String tag) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(n.getNodeName())) {
        String text = n.getTextContent().trim();
        return text.length() == 0 ? null : text;
      }
    }
    return null;
  }
}
