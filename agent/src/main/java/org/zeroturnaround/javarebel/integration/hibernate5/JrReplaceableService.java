package org.zeroturnaround.javarebel.integration.hibernate5;

/**
 * A service that a rebuilt session factory replaces: the one under the same key is closed.
 */
public interface JrReplaceableService {
  String getKey();

  void jrClose();
}
