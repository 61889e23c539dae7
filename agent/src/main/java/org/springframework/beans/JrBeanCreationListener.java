package org.springframework.beans;

/**
 * Receives the bean creation events a JrBeanCreationListenerGroup releases.
 */
public interface JrBeanCreationListener {

  void onBeanCreate(JrBeanCreationEvent event);
}
