/*
 * Single no-argument callback for notifying a listener that properties changed.
 */
package org.springframework.beans;

public interface JrPropertyChangeListener {
  void onPropertiesChanged();
}
