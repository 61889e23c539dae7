package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;

/**
 * A GET request for a path (with query); holds the response body once executed.
 */
public class HttpRequest {

  private final String path;
  private byte[] responseBody;
  Socket socket;

  public HttpRequest(String path) {
    this.path = path;
  }

  /**
   * The path as sent: characters not allowed raw in a request line (space, controls, non-ASCII)
   * are percent-encoded as UTF-8.
   */
  String getEncodedPath() {
    StringBuffer sb = new StringBuffer();
    byte[] bytes;
    try {
      bytes = path.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
    for (int i = 0; i < bytes.length; i++) {
      int c = bytes[i] & 0xFF;
      if (c <= 0x20 || c >= 0x7F) {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      } else {
        sb.append((char) c);
      }
    }
    return sb.toString();
  }

  void setResponseBody(byte[] body) {
    responseBody = body;
  }

  public byte[] getResponseBody() {
    return responseBody;
  }

  public void releaseConnection() {
    Socket s = socket;
    socket = null;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        // nothing left to release
      }
    }
  }
}
