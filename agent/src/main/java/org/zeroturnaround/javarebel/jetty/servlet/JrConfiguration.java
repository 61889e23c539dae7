/*
 * Declares two callbacks, reconfigure and post-configure, each receiving the web app context.
 */
package org.zeroturnaround.javarebel.jetty.servlet;

public interface JrConfiguration {
    public void jrReconfigure(JrWebAppContext context);
    public void jrPostConfigure(JrWebAppContext context);
}
