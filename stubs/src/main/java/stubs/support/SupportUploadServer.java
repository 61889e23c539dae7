package stubs.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the vendor's support ticket backend that the IDE support form uploads to: step one
 * (POST /sign) takes {"metadata": {...}} and answers with an upload URL, a Content-Type and the
 * metadata to send back as headers; step two (PUT /upload/N) stores the body. Listens on localhost only.
 */
public class SupportUploadServer {

  /** One stored upload: the PUT body and its request headers (names in lower case). */
  public static class Upload {
    public final byte[] body;
    public final Map<String, String> headers;

    Upload(byte[] body, Map<String, String> headers) {
      this.body = body;
      this.headers = headers;
    }
  }

  private static final Pattern FIELD = Pattern.compile("\"(email|comment)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  private final HttpServer server;
  private final List<Upload> uploads = new ArrayList<Upload>();
  private int next;

  public SupportUploadServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/sign", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        String body = new String(read(ex.getRequestBody()), "UTF-8");
        StringBuilder meta = new StringBuilder();
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
          meta.append(meta.length() == 0 ? "" : ", ").append("\"x-meta-").append(m.group(1)).append("\" : \"")
              .append(m.group(2)).append('"');
        }
        String id;
        synchronized (SupportUploadServer.this) {
          id = String.valueOf(next++);
        }
        String answer = "{\"url\" : \"http:\\/\\/localhost:" + getPort() + "\\/upload\\/" + id + "\", "
            + "\"Content-Type\" : \"application/zip\", \"metadata\" : {" + meta + "}}";
        reply(ex, 200, answer.getBytes("UTF-8"));
      }
    });
    server.createContext("/upload/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        byte[] body = read(ex.getRequestBody());
        if (!"PUT".equals(ex.getRequestMethod())) {
          reply(ex, 405, new byte[0]);
          return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
          headers.put(e.getKey().toLowerCase(), e.getValue().get(e.getValue().size() - 1));
        }
        synchronized (SupportUploadServer.this) {
          uploads.add(new Upload(body, headers));
        }
        reply(ex, 200, new byte[0]);
      }
    });
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The address of step one, for the sender's rebel.support.url setting. */
  public String getUrl() {
    return "http://localhost:" + getPort() + "/sign";
  }

  public synchronized List<Upload> getUploads() {
    return new ArrayList<Upload>(uploads);
  }

  public void stop() {
    server.stop(0);
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }
}
