/*
 * Sends one HTTP/1.0 GET per execute over a fresh socket, using the host, port and socket factory
 * of its HostConfiguration, then parses the status line, headers and body by hand. The body is
 * stored on the HttpRequest, and the socket stays open on it until releaseConnection. Connect and
 * read timeouts and size caps limit how long and how much is read.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Minimal HTTP/1.0 client for one configured host. Only a 200 answer counts: any other status
 * throws IOException.
 */
public class HttpClient {

  private static final int CONNECT_TIMEOUT = 10000;
  private static final int READ_TIMEOUT = 30000;
  private static final int MAX_BODY = 65536;

  /**
   * Where requests go.
   */
  public static class HostConfiguration {
    private String host;
    private int port;
    private ServerEndpoint endpoint;

    public void setHost(String host, int port, ServerEndpoint endpoint) {
      this.host = host;
      this.port = port;
      this.endpoint = endpoint;
    }
  }

  private final HostConfiguration hostConfiguration = new HostConfiguration();

  public HostConfiguration getHostConfiguration() {
    return hostConfiguration;
  }

  /**
   * Sends the request and reads the body into it; the socket stays with the request until
   * releaseConnection.
   */
  public void execute(HttpRequest request) throws IOException {
    HostConfiguration hc = hostConfiguration;
    if (hc.host == null) {
      throw new IOException("no host configured");
    }
    // The endpoint chooses the port from the configured one, and the Host header carries the port
    // actually used.
    int port = hc.endpoint.resolvePort(hc.port);
    Socket socket = SocketTimeouts.connectWithTimeout(hc.endpoint.getSocketFactory(), hc.host, port, null, 0,
        CONNECT_TIMEOUT);
    request.socket = socket;
    socket.setSoTimeout(READ_TIMEOUT);

    OutputStream out = socket.getOutputStream();
    // Connection: close lets the server end the body by closing the socket, which the read loop
    // relies on when no Content-Length comes.
    String head = "GET " + request.getEncodedPath() + " HTTP/1.0\r\nHost: " + hc.host + ":" + port
        + "\r\nConnection: close\r\n\r\n";
    out.write(head.getBytes("ISO-8859-1"));
    out.flush();

    InputStream in = socket.getInputStream();
    String status = readLine(in);
    String[] parts = status.split(" ");
    // The status line must look like 'HTTP/1.1 200 OK'; fewer than two words, or any code but 200
    // (redirects included), throws.
    if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !"200".equals(parts[1])) {
      throw new IOException("Server " + hc.host + ":" + port + " answered: " + status);
    }
    int length = -1;
    // Headers end at the first empty line. Only Content-Length is read, and if it appears more
    // than once the last value wins.
    for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
      int colon = line.indexOf(':');
      if (colon > 0 && "content-length".equalsIgnoreCase(line.substring(0, colon).trim())) {
        try {
          length = Integer.parseInt(line.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
          throw new IOException("bad Content-Length: " + line);
        }
      }
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    // Reads until the declared length, or until end of stream when none was given. Reads come in
    // 4096-byte chunks, so the body may end up longer than the declared length.
    while ((length < 0 || body.size() < length) && (n = in.read(buf)) > 0) {
      body.write(buf, 0, n);
      // A body over 65536 bytes throws, even when Content-Length announced that size.
      if (body.size() > MAX_BODY) {
        throw new IOException("response too large");
      }
    }
    if (length >= 0 && body.size() < length) {
      throw new IOException("response body cut short");
    }
    request.setResponseBody(body.toByteArray());
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    // Lines end at LF and every CR is dropped. Bytes become characters one to one, and a line over
    // about 8 KB throws.
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        throw new IOException("connection closed in response header");
      }
      if (sb.length() > 8192) {
        throw new IOException("response header line too long");
      }
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return sb.toString();
  }
}
