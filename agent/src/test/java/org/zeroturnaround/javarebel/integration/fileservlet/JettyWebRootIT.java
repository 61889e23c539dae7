package org.zeroturnaround.javarebel.integration.fileservlet;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

import com.talnolio.javarebel.java4.ItSupport;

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

  private StringBuffer out;

  @Test
  public void staticFileServedFromTheRebelXmlWebRoot() throws Exception {
    File war = tmp.newFolder("war");
    File web = tmp.newFolder("web");
    File classes = tmp.newFolder("classes");
    writeWarWithWebRoot(war, web);
    writeServlet(tmp.getRoot(), classes, "/old");
    writeServlet(tmp.getRoot(), new File(war, "WEB-INF/classes"), "/old");
    write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"/></classpath></application>");
    Process p = start(tmp.getRoot(), CLASSES + File.pathSeparator + classes + File.pathSeparator
        + jars("(?!.*tomcat).*(jetty|jasper|ecj|servlet-api|ow2/asm|javax.annotation-api).*"),
        new String[] { refusingLicenceServer(), App.class.getName(), war.getPath() });
    out = drain(p);
    try {
      String port = await(out, "port ", 0, 60000);
      assertNotNull(log(), port);
      String base = "http://localhost:" + port;
      assertEquals(log(), "200 one", get(base + "/a.txt"));
      write(new File(web, "a.txt"), "two");
      assertEquals(log(), "200 two", get(base + "/a.txt"));
      assertEquals(log(), "200 only deployed", get(base + "/b.txt"));
      assertEquals(log(), "404", get(base + "/missing.txt"));
      assertEquals(log(), "200 2", get(base + "/p.jsp"));
      assertEquals(log(), "200 welcome", get(base + "/"));
      write(new File(web, "p.jsp"), "<%= 2 + 2 %>");
      String jsp = null;
      for (long end = System.currentTimeMillis() + 15000; !"200 4".equals(jsp) && System.currentTimeMillis() < end; Thread.sleep(500)) {
        jsp = get(base + "/p.jsp");
      }
      assertEquals(log(), "200 4", jsp);
      assertEquals(log(), "200 /old", get(base + "/old"));
      Thread.sleep(1000); // a newer timestamp than the first class file
      int at = out.length();
      writeServlet(tmp.getRoot(), classes, "/new");
      assertEquals(log(), "200 /old", get(base + "/old"));
      assertNotNull(log(), await(out, REFUSED, at, 10000));
      assertEquals(log(), "404", get(base + "/new"));
    } finally {
      stop(p);
    }
  }

  /** The child's output and the agent's log. */
  private String log() throws Exception {
    return out + "\n---- agent.log\n" + ItSupport.log(tmp.getRoot());
  }
}
