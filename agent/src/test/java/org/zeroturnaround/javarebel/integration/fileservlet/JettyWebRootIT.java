package org.zeroturnaround.javarebel.integration.fileservlet;

import static com.talnolio.javarebel.java4.ItSupport.*;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A web app on embedded Jetty 9.4 under the packaged agent, with a rebel.xml in its WEB-INF/classes that
 * links a web root to "/": a file of the web root is served in place of the deployed one and a
 * change shows in the next response; a file only deployed is still served; a missing one is 404.
 * A JSP of the web root runs (index.jsp as the welcome file too), and Jasper recompiles it once changed
 * (it looks every 4 s). A @WebServlet class of WEB-INF/classes, found by annotation scanning, is loaded (parent loader
 * first) by the application class loader from a rebel.xml class path dir, whose runtime watches it: recompiled there
 * with a new path, it is held back by the refusing licence server, the old path still answers and the new one is 404.
 */
public class JettyWebRootIT {

  /**
   * Serves the war dir args[0] at a free localhost port (JSP set up by hand, annotated servlets by annotation scanning,
   * classes asked of the parent loader first), prints the port, stops when stdin closes.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      Server server = new Server(new InetSocketAddress("localhost", 0));
      WebAppContext app = new WebAppContext(args[0], "/");
      app.setAttribute("org.apache.tomcat.InstanceManager", new org.apache.tomcat.SimpleInstanceManager());
      app.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
      app.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new AnnotationConfiguration() });
      app.setParentLoaderPriority(true);
      server.setHandler(app);
      server.start();
      System.out.println("port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
      while (System.in.read() >= 0);
      server.stop();
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void staticFileServedFromTheRebelXmlWebRoot() throws Exception {
    checkWebRootApp(tmp.getRoot(), CLASSES + File.pathSeparator + jars("(?!.*tomcat).*(jetty|jasper|ecj|servlet-api|ow2/asm|javax.annotation-api).*"),
        App.class.getName());
  }
}
