/*
 * Plugin entry point that registers the default-servlet bytecode patch for a fixed list of
 * container servlet classes, plus a servlet-context patch for Tomcat. The class list is built once
 * in the static initializer and shared by preinit, which registers the processors, and
 * checkDependencies, which decides whether the plugin applies.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;

public class FileServletPlugin implements Plugin {

  /**
   * Filled once by the static block below and only read after that.
   */
  private static final String[] classNames;

  static {
    List result = new ArrayList();
    result.add("org.mortbay.jetty.servlet.Default");
    result.add("org.mortbay.jetty.servlet.DefaultServlet");

    result.add("org.eclipse.jetty.servlet.DefaultServlet");

    result.add("org.apache.catalina.servlets.DefaultServlet");

    result.add("com.caucho.servlets.FileServlet");

    result.add("com.sap.engine.services.servlets_jsp.server.servlet.DefaultServlet");

    result.add("com.google.appengine.tools.development.LocalResourceFileServlet");

    classNames = (String[]) result.toArray(new String[result.size()]);
  }

  public void preinit() {
    IntegrationFactory.getInstance().addIntegrationProcessor(getClass().getClassLoader(), classNames, new DefaultServletCBP());
    // Tomcat's servlet context, which the Tomcat DefaultServlet patch casts to RebelServletContext
    IntegrationFactory.getInstance().addIntegrationProcessor(getClass().getClassLoader(), "org.apache.catalina.core.ApplicationContextFacade", new BaseServletContextImplClassBytecodeProcessor());
  }

  public boolean checkDependencies(ClassLoader loader, ClassResourceSource crs) {
    // Returns true as soon as the resource source finds one listed class; if none of them is
    // present, the plugin reports false.
    for (int i = 0; i < classNames.length; i++) {
      String className = classNames[i];
      if (crs.getClassResource(className) != null) {
        return true;
      }
    }
    return false;
  }

  public String getId() {
    return "fileservlet_plugin";
  }

  public String getName() {
    return "File Servlet Plugin";
  }

  public String getDescription() {
    return "Provides static resources requested via HTTP if rebel.xml is used. Used by Jetty, Tomcat, GlassFish, JBoss, Resin and SAP NetWeaver.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
