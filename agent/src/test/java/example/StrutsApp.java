/*
 * Runs a Struts 1 ActionServlet in Jetty on a free localhost port over the web app dir, whose
 * struts-config.xml is written before start. It prints the response bodies from before and after
 * the config gains a second action. Say echoes the parameter of the mapping that matched, so /a.do
 * answers A. TapestryApp also uses write and get.
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Struts 1 in Jetty over the web app dir args[0]: requests /b.do, then adds the action /b to its
 * WEB-INF/struts-config.xml and requests /b.do again.
 */
public class StrutsApp {

  /** Answers with the parameter of its action mapping. */
  public static class Say extends Action {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
        throws Exception {
      res.getWriter().print(mapping.getParameter());
      // Returning null tells Struts the response is already written, so no forward is followed.
      return null;
    }
  }

  static void write(File f, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  static void writeConfig(File f, String actions) throws Exception {
    write(f, "<!DOCTYPE struts-config PUBLIC \"-//Apache Software Foundation//DTD Struts Configuration 1.1//EN\""
        + " \"http://jakarta.apache.org/struts/dtds/struts-config_1_1.dtd\"><struts-config><action-mappings>"
        + actions + "</action-mappings></struts-config>");
  }

  static String get(int port, String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // A non-200 answer comes back as "status " plus its code, because getInputStream would throw
    // for error codes instead of giving a body.
    if (c.getResponseCode() != 200) return "status " + c.getResponseCode();
    InputStream in = c.getInputStream();
    StringBuffer sb = new StringBuffer();
    for (int b; (b = in.read()) >= 0;) sb.append((char) b);
    in.close();
    return sb.toString();
  }

  public static void main(String[] args) throws Exception {
    File xml = new File(args[0], "WEB-INF/struts-config.xml");
    xml.getParentFile().mkdirs();
    String a = "<action path=\"/a\" type=\"example.StrutsApp$Say\" parameter=\"A\"/>";
    writeConfig(xml, a);
    // Only an empty web.xml is needed, since ActionServlet reads WEB-INF/struts-config.xml by
    // default when no config parameter is set.
    write(new File(xml.getParentFile(), "web.xml"), "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
        + " \"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app/>");
    // Port 0 lets the OS pick a free port, which is read back from the connector after start.
    Server server = new Server(new InetSocketAddress("localhost", 0));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setResourceBase(args[0]);
    // Init order 1 loads the servlet at startup, so the config is parsed before the first request.
    context.addServlet(ActionServlet.class, "*.do").setInitOrder(1);
    server.setHandler(context);
    try {
      server.start();
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      System.out.println("a before: " + get(port, "/a.do"));
      System.out.println("b before: " + get(port, "/b.do"));
      writeConfig(xml, a + "<action path=\"/b\" type=\"example.StrutsApp$Say\" parameter=\"B\"/>");
      // Moves the timestamp 10 s ahead so the rewrite counts as newer even when both writes fall
      // within one file system clock tick.
      xml.setLastModified(xml.lastModified() + 10000);
      System.out.println("b after: " + get(port, "/b.do"));
    } finally {
      server.stop();
    }
  }
}
