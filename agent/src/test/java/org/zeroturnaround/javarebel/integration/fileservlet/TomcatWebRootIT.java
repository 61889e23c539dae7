package org.zeroturnaround.javarebel.integration.fileservlet;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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

  @Test
  public void staticFileServedFromTheRebelXmlWebRoot() throws Exception {
    checkWebRootApp(tmp.getRoot(), CLASSES + File.pathSeparator + jars(".*/(tomcat-(embed-(core|el|jasper)|annotations-api)|ecj)-[^/]*\\.jar"),
        App.class.getName(), tmp.newFolder("tomcat").getPath());
    assertTrue(log(tmp.getRoot()), log(tmp.getRoot()).contains("'org/apache/catalina/core/StandardContext' processed by 'org.zeroturnaround.javarebel.integration.tomcat.StandardContextCBP"));
  }
}
