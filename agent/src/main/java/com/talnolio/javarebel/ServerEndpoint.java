package com.talnolio.javarebel;

/**
 * A protocol: its scheme, socket factory and default port.
 */
public class ServerEndpoint {

  private final String scheme;
  private final SocketFactory socketFactory;
  private final int defaultPort;

  public ServerEndpoint(String scheme, SocketFactory socketFactory, int defaultPort) {
    this.scheme = scheme;
    this.socketFactory = socketFactory;
    this.defaultPort = defaultPort;
  }

  public String getScheme() {
    return scheme;
  }

  public SocketFactory getSocketFactory() {
    return socketFactory;
  }

  /**
   * A port of zero or below means the default port.
   */
  public int resolvePort(int port) {
    return port <= 0 ? defaultPort : port;
  }
}
