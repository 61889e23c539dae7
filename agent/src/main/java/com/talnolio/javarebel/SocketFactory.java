package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket factory of a protocol (plain or TLS).
 */
public interface SocketFactory extends SocketFactoryApi {

  Socket createSocket(String host, int port) throws IOException, UnknownHostException;
}
