package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens client sockets.
 */
public interface SocketFactoryApi {

  /**
   * A null localHost with localPort 0 leaves the local end to the system.
   */
  Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
      UnknownHostException;
}
