package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket factory that can layer a socket over an existing connection.
 */
public interface RebelSocketFactory extends SocketFactory {
  /**
   * Returns a socket layered over an existing socket connected to the named host, at the given
   * port.
   * 
   * @param s the existing socket to be wrapped around
   * @param host the server host name
   * @param port the server port
   * @param autoClose close the wrapped socket when the encapsulating one is closed
   * @return the socket connection for further processing.
   * @throws java.io.IOException in case of connection failure
   * @throws java.net.UnknownHostException in case of host problem
   */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException,
      UnknownHostException;
}
