/*
 * Runs TapestryFilter in Jetty on a free port over the web app dir, where Index.tml is written
 * before start. It prints the first paragraph of the root page before and after the template is
 * rewritten. Pages are looked up under example.t5, so the root path renders
 * example.t5.pages.Index. It reuses StrutsApp's write and get.
 */
package example;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.tapestry5.TapestryFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Tapestry 5 in Jetty over the web app dir args[0], with no production mode set: renders the
 * Index page, changes its template Index.tml and renders it again.
 */
public class TapestryApp {

  static void writeTemplate(File f, String text) throws Exception {
    StrutsApp.write(f, "<html xmlns:t=\"http://tapestry.apache.org/schema/tapestry_5_4.xsd\"><body><p>" + text
        + "</p></body></html>");
  }

  static String paragraph(String page) {
    int start = page.indexOf("<p>");
    // If there is no <p>, such as on an error page, the whole page is returned. For "<p>first
    // text</p>", start + 3 skips the tag, and the result is "first text".
    return start < 0 ? page : page.substring(start + 3, page.indexOf("</p>"));
  }

  public static void main(String[] args) throws Exception {
    File tml = new File(args[0], "Index.tml");
    writeTemplate(tml, "first text");
    Server server = new Server(new InetSocketAddress("localhost", 0));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setResourceBase(args[0]);
    context.setInitParameter("tapestry.app-package", "example.t5");
    context.setInitParameter("tapestry.hmac-passphrase", "example");
    FilterHolder filter = new FilterHolder(TapestryFilter.class);
    filter.setName("app");
    context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(context);
    try {
      server.start();
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      System.out.println("page before: " + paragraph(StrutsApp.get(port, "/")));
      writeTemplate(tml, "second text");
      tml.setLastModified(tml.lastModified() + 10000);
      // After the timestamp moves 10 s ahead, it waits 1.1 s, giving Tapestry's periodic template
      // change check a chance to run before the next request.
      Thread.sleep(1100);
      System.out.println("page after: " + paragraph(StrutsApp.get(port, "/")));
    } finally {
      server.stop();
    }
  }
}
