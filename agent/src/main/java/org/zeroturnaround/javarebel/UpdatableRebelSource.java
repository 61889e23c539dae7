package org.zeroturnaround.javarebel;

/**
 * A rebel source whose content is copied into the deployment and can be refreshed.
 */
public interface UpdatableRebelSource extends RebelSource {

  /**
   * Checks the source for changes and replaces the deployed copies of changed files.
   */
  void checkAndReplace();

}
