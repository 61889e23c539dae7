package licenseserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the licence server and licensing service (heartbeat, activation): an HTTPS server
 * on localhost that records every request line and refuses every request with 403.
 */
public class LicenseServerStandIn {

  private final HttpsServer server;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Port 0 picks a free port; the context holds the server's certificate.
   */
  public LicenseServerStandIn(int port, SSLContext context) throws IOException {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        byte[] body = "licence refused".getBytes("UTF-8");
        exchange.sendResponseHeaders(403, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * Request paths with query, in arrival order.
   */
  public List<String> getRequests() {
    return new ArrayList<String>(requests);
  }

  public void stop() {
    server.stop(0);
  }
}
