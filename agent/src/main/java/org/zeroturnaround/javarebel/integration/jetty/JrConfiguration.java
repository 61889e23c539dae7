package org.zeroturnaround.javarebel.integration.jetty;

import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Jetty configurations that can run again on a live context get this interface at load time;
 * see AnnotationConfigurationCBP and ContainerInitializerConfigurationCBP.
 */
public interface JrConfiguration {
  void reconfigure(WebAppContext context);
}
