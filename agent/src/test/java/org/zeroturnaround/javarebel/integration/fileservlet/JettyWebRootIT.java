package org.zeroturnaround.javarebel.integration.fileservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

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
    File classes = new File(war, "WEB-INF/classes");
    classes.mkdirs();
    write(new File(war, "a.txt"), "deployed");
    write(new File(war, "b.txt"), "only deployed");
    write(new File(web, "a.txt"), "one");
    write(new File(web, "p.jsp"), "<%= 1 + 1 %>");
    write(new File(web, "index.jsp"), "welcome");
    write(new File(classes, "rebel.xml"), "<application><web><link target=\"/\"><dir name=\"" + web + "\"/></link></web></application>");
    String cp = new File("target/test-classes").getAbsolutePath();
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].matches(".*(jetty|jasper|ecj|servlet-api|ow2/asm).*") && entries[i].indexOf("tomcat") < 0) cp += File.pathSeparator + entries[i];
    }
    File out = new File(tmp.getRoot(), "out.txt");
    ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.metrics=false", "-Drebel.base=" + tmp.newFolder("base"),
        "-cp", cp, App.class.getName(), war.getPath() }));
    pb.redirectErrorStream(true).redirectOutput(out);
    Process p = pb.start();
    try {
      String port = null;
      for (long end = System.currentTimeMillis() + 60000; port == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
        String text = read(out);
        int at = text.indexOf("port ");
        if (at >= 0 && text.indexOf('\n', at) > 0) port = text.substring(at + 5, text.indexOf('\n', at)).trim();
      }
      assertNotNull(read(out), port);
      String base = "http://localhost:" + port;
      assertEquals(read(out), "200 one", get(base + "/a.txt"));
      write(new File(web, "a.txt"), "two");
      assertEquals(read(out), "200 two", get(base + "/a.txt"));
      assertEquals(read(out), "200 only deployed", get(base + "/b.txt"));
      assertEquals(read(out), "404", get(base + "/missing.txt"));
      assertEquals(read(out), "200 2", get(base + "/p.jsp"));
      assertEquals(read(out), "200 welcome", get(base + "/"));
      write(new File(web, "p.jsp"), "<%= 2 + 2 %>");
      String jsp = null;
      for (long end = System.currentTimeMillis() + 15000; !"200 4".equals(jsp) && System.currentTimeMillis() < end; Thread.sleep(500)) {
        jsp = get(base + "/p.jsp");
      }
      assertEquals(read(out), "200 4", jsp);
    } finally {
      p.getOutputStream().close();
      p.waitFor();
    }
  }

  private static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    int code = c.getResponseCode();
    return code != 200 ? String.valueOf(code) : code + " " + new String(IoUtil.getBytesAndClose(c.getInputStream()), "UTF-8");
  }

  private static String read(File f) throws Exception {
    return f.isFile() ? new String(IoUtil.getBytesAndClose(new java.io.FileInputStream(f)), "UTF-8") : "";
  }

  private static void write(File f, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }
}
