/*
 * Carries one bean creation: the instance, its name, its root definition and a reloader, as public
 * final fields set once by the constructor.
 */
package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

public class JrBeanCreationEvent {
  public final Object instance;
  public final String name;
  public final RootBeanDefinition definition;
  public final JrBeanReloader reloader;

  public JrBeanCreationEvent(Object instance, String name, RootBeanDefinition definition, JrBeanReloader reloader) {
    this.instance = instance;
    this.name = name;
    this.definition = definition;
    this.reloader = reloader;
  }
}
