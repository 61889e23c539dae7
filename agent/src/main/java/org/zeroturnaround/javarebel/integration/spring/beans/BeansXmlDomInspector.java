/*
 * Builds a slash-separated path from a beans XML root element down to a given DOM element, or
 * returns null when the element lies where this path form cannot address it. pathFromRoot calls
 * the recursive buildPath, which walks up through the parents and appends one labelled segment per
 * level on the way back down. For example, <property name="url"> inside <bean id="ds"> inside
 * <beans> gives "/bean[ds]/property[url]". Labels come from name or id, class, key, name or index,
 * with "@n" as a fallback that gives the position among same-named siblings.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class BeansXmlDomInspector {

  /**
   * Returns null both for unsupported elements and for the root element itself, whose path is
   * empty.
   */
  String pathFromRoot(Element element) {
    List<String> path = buildPath(element);

    if (path == null || path.isEmpty()) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    for (String segment : path) {
      sb.append('/').append(segment);
    }
    return sb.toString();
  }

  private List<String> buildPath(Node element) {

    // The root element's parent is the Document rather than an Element, so recursion stops there
    // with an empty list.
    if (!(element.getParentNode() instanceof Element)) {
      return new ArrayList<String>();
    }

    String nodeName = element.getNodeName();
    List<String> path = buildPath(element.getParentNode());

    if (path == null) {
      // unsupported parent or <array>
      return null;
    }

    // An empty parent path means the element is a direct child of the root.
    if (path.isEmpty() && !"bean".equals(nodeName)) {
      // do not support not beans at root level
      return null;
    }

    // Once these collection elements return null, the null propagates, so their descendants are
    // unsupported too.
    if ("array".equals(nodeName) || "list".equals(nodeName) || "set".equals(nodeName)) {
      return null;
    }

    if ("bean".equals(nodeName) && !isSupportedBeanDefinition(element, path)) {
      return null;
    }

    path.add(nodeName + '[' + label(element) + ']');
    return path;
  }

  /**
   * A bean is accepted only if its scope is absent or singleton and it has no parent attribute. A
   * top-level bean also needs a name or id, and a nested bean needs a name, id or class.
   */
  private boolean isSupportedBeanDefinition(Node element, List<String> path) {
    if (attribute(element, "scope") != null
        && !"singleton".equals(attribute(element, "scope"))) {
      return false;
    }

    if (attribute(element, "parent") != null) {
      return false;
    }

    String beanName = nameOrId(element);

    if (path.isEmpty() && beanName == null) {
      // beanDefinition at root should have a name
      return false;
    }

    String beanClass = attribute(element, "class");

    if (beanName == null && beanClass == null) {
      // child beans should either have name or class
      return false;
    }

    return true;
  }

  /**
   * The order of the checks sets precedence: a bean's name or id wins over its class, and a
   * constructor-arg's name wins over its index.
   */
  private String label(Node element) {
    String nodeName = element.getNodeName();
    String nameOrId;

    if ((nameOrId = nameOrId(element)) != null && "bean".equals(nodeName)) {
      return nameOrId;
    }

    String beanClass;
    if ((beanClass = attribute(element, "class")) != null && "bean".equals(nodeName)) {
      return beanClass;
    }

    String key;
    if ((key = attribute(element, "key")) != null && ("entry".equals(nodeName) || "prop".equals(nodeName))) {
      return key;
    }

    String name;
    if ((name = attribute(element, "name")) != null && ("constructor-arg".equals(nodeName) || "property".equals(nodeName))) {
      return name;
    }

    String index;
    if ((index = attribute(element, "index")) != null && "constructor-arg".equals(nodeName)) {
      return index;
    }

    return "@" + nth(element);
  }

  /**
   * Counts the earlier siblings that share the element's node name, starting from zero; for
   * example, the third <value> among its siblings gives 2. The exception is reached only if the
   * element is not among its parent's child nodes.
   */
  private int nth(Node element) {
    if (element.getParentNode() == null)
      return 0;

    int counter = 0;
    NodeList childNodes = element.getParentNode().getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node child = childNodes.item(i);
      if (child == element) {
        return counter;
      }

      if (MiscUtil.objectEquals(child.getNodeName(), element.getNodeName())) {
        counter++;
      }
    }
    throw new IllegalStateException();
  }

  /**
   * Returns the first token of the name attribute, split on commas, semicolons and spaces, so
   * name="a, b" gives "a". It falls back to id when there is no name or the name holds no tokens.
   */
  private String nameOrId(Node node) {
    String nameAttr = attribute(node, "name");
    if (nameAttr != null) {
      String[] names = StringUtils.tokenizeToStringArray(nameAttr, ",; ");
      if (names.length > 0) {
        return names[0];
      }
    }
    return attribute(node, "id");
  }

  /**
   * DOM getAttribute returns an empty string for a missing attribute, so empty and absent both map
   * to null here. Non-Element nodes also return null.
   */
  private String attribute(Node node, String name) {
    if (node instanceof Element) {
      Element el = (Element) node;
      String attribute = el.getAttribute(name);
      if (attribute == null || attribute.length() == 0) {
        return null;
      }
      return attribute;
    }
    return null;
  }

}
