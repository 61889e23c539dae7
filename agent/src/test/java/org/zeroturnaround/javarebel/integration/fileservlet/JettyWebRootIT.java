package org.zeroturnaround.javarebel.integration.fileservlet;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A web app on embedded Jetty 9.4 under the packaged agent, with a rebel.xml in its WEB-INF/classes that
 * links a web root to "/": a file of the web root is served in place of the deployed one and a
 * change shows in the next response; a file only deployed is still served; a missing one is 404.
 * A JSP of the web root runs (index.jsp as the welcome file too), and Jasper recompiles it once changed
 * (it looks every 4 s).
 */
public class JettyWebRootIT {

  /**
   * Serves the war dir args[0] at a free localhost port (JSP set up by hand, without annotation scanning), prints the port,
   * stops when stdin closes.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      Server server = new Server(new InetSocketAddress("localhost", 0));
      WebAppContext app = new WebAppContext(args[0], "/");
      app.setAttribute("org.apache.tomcat.InstanceManager", new org.apache.tomcat.SimpleInstanceManager());
      app.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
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
    File war = tmp.newFolder("war");
    File web = tmp.newFolder("web");
    writeWarWithWebRoot(war, web);
    Process p = start(tmp.getRoot(), CLASSES + File.pathSeparator
        + jars("(?!.*tomcat).*(jetty|jasper|ecj|servlet-api|ow2/asm).*"), new String[] { App.class.getName(), war.getPath() });
    StringBuffer out = drain(p);
    try {
      String port = await(out, "port ", 0, 60000);
      assertNotNull(out.toString(), port);
      String base = "http://localhost:" + port;
      assertEquals(out.toString(), "200 one", get(base + "/a.txt"));
      write(new File(web, "a.txt"), "two");
      assertEquals(out.toString(), "200 two", get(base + "/a.txt"));
      assertEquals(out.toString(), "200 only deployed", get(base + "/b.txt"));
      assertEquals(out.toString(), "404", get(base + "/missing.txt"));
      assertEquals(out.toString(), "200 2", get(base + "/p.jsp"));
      assertEquals(out.toString(), "200 welcome", get(base + "/"));
      write(new File(web, "p.jsp"), "<%= 2 + 2 %>");
      String jsp = null;
      for (long end = System.currentTimeMillis() + 15000; !"200 4".equals(jsp) && System.currentTimeMillis() < end; Thread.sleep(500)) {
        jsp = get(base + "/p.jsp");
      }
      assertEquals(out.toString(), "200 4", jsp);
    } finally {
      stop(p);
    }
  }
}
