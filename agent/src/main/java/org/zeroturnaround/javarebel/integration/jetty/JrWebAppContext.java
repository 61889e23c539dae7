package org.zeroturnaround.javarebel.integration.jetty;

/**
 * Jetty's WebAppContext gets this interface at load time; see WebAppContextCBP.
 */
public interface JrWebAppContext {
  void reconfigure();

  JettyReloader getReloader();
}
