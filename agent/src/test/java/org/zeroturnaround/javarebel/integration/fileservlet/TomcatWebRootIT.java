package org.zeroturnaround.javarebel.integration.fileservlet;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * A web app on embedded Tomcat 9 under the packaged agent, with a rebel.xml in its WEB-INF/classes that
 * links a web root to "/": a file of the web root is served in place of the deployed one and a change
 * shows in the next response; a file only deployed is still served; a missing one is 404.
 * A JSP of the web root runs (index.jsp as the welcome file too), and Jasper recompiles it once changed
 * (it looks every 4 s). A @WebServlet class of WEB-INF/classes is loaded (the context delegates to its parent first)
 * by the application class loader from a rebel.xml class path dir, whose runtime watches it: recompiled there with a
 * new path, it is held back by the refusing licence server, the old path still answers and the new one is 404.
 */
public class TomcatWebRootIT {

  /**
   * Serves the war dir args[0] (Tomcat's base dir args[1]) at a free localhost port with Tomcat's default
   * servlet, JSP servlet and annotated servlets, classes asked of the parent loader first; prints the port, stops when
   * stdin closes.
   */
  public static class App {
    public static void main(String[] args) throws Exception {
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(args[1]);
      tomcat.getConnector().setPort(0);
      tomcat.getConnector().setProperty("address", "localhost");
      ((StandardContext) tomcat.addWebapp("", args[0])).setDelegate(true);
      tomcat.start();
      System.out.println("port " + tomcat.getConnector().getLocalPort());
      while (System.in.read() >= 0);
      tomcat.stop();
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
        + jars(".*/(tomcat-(embed-(core|el|jasper)|annotations-api)|ecj)-[^/]*\\.jar"),
        new String[] { refusingLicenceServer(), App.class.getName(), war.getPath(), tmp.newFolder("tomcat").getPath() });
    out = drain(p);
    try {
      String port = await(out, "port ", 0, 60000);
      assertNotNull(out.toString(), port);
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
