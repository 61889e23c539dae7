/*
 * Each of the three creation paths passes the default factory's socket through verifyHost before
 * returning it. Every socket handed out therefore checks the server's name during its handshake,
 * which runs on first use after createSocket has returned.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * TLS sockets from the JVM's default SSL context (its trust store decides which servers are
 * trusted); the server's certificate must also match the host name.
 */
public class SslSocketFactory implements RebelSocketFactory {

  private static javax.net.ssl.SSLSocketFactory factory() {
    return (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
  }

  private static Socket verifyHost(Socket socket) {
    // The cast holds because a javax.net.ssl.SSLSocketFactory creates SSLSocket instances.
    SSLSocket ssl = (SSLSocket) socket;
    // getSSLParameters returns a copy, so the changed parameters must be set back on the socket to
    // take effect.
    SSLParameters params = ssl.getSSLParameters();
    // With HTTPS identification, the server certificate must name the host passed to createSocket.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    ssl.setSSLParameters(params);
    return ssl;
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
      UnknownHostException {
    return verifyHost(factory().createSocket(host, port, localHost, localPort));
  }

  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return verifyHost(factory().createSocket(host, port));
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException,
      UnknownHostException {
    // Layers TLS over a socket that is already connected; with autoClose true, closing the TLS
    // socket also closes s.
    return verifyHost(factory().createSocket(s, host, port, autoClose));
  }
}
