package stubs.metrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the usage-metrics collector that the agent's reporting backend posts events to:
 * every POST body is recorded and answered with 200. Listens on localhost only.
 */
public class MetricsCollector {

  private final HttpServer server;
  private final List<String> bodies = new ArrayList<String>();

  public MetricsCollector() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
          out.write(buf, 0, n);
        synchronized (MetricsCollector.this) {
          bodies.add(new String(out.toByteArray(), "UTF-8"));
          MetricsCollector.this.notifyAll();
        }
        ex.sendResponseHeaders(200, -1);
        ex.close();
      }
    });
    server.start();
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort() + "/v1/track";
  }

  /** Waits up to timeoutMs for the n-th body (0-based); null if it did not come. */
  public synchronized String awaitBody(int n, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (bodies.size() <= n && System.currentTimeMillis() < end)
      wait(Math.max(1, end - System.currentTimeMillis()));
    return bodies.size() > n ? bodies.get(n) : null;
  }

  public void stop() {
    server.stop(0);
  }
}
