package org.zeroturnaround.javarebel.integration.struts;

/**
 * Added to Struts message resources (PropertyMessageResourcesCBP): reloads the bundles whose files
 * changed.
 */
public interface JrUpdatable {

  void checkUpdate();
}
