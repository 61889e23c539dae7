/*
 * Gives access to a web app context: a reconfigure call, its reloader, its servlet context view
 * and attribute lookup by name.
 */
package org.zeroturnaround.javarebel.jetty.servlet;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface JrWebAppContext {

    void reconfigure();

    JettyReloader getReloader();

    RebelServletContext getRebelServletContext();

    Object getAttribute(String attributeName);
}
