/*
 * Holds the arguments for one socket connection. When connect() runs, it opens the socket through
 * the given factory and passes it to the base class with setSocket.
 * SocketTimeouts.connectWithTimeout builds this task, runs it through TaskRunner.runWithTimeout,
 * and then reads getSocket() and the failure field.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class ConnectTask extends ConnectTaskBase {

    private final SocketFactoryApi factory;
    private final String host;
    private final int port;
    private final InetAddress localHost;
    private final int localPort;

    ConnectTask(SocketFactoryApi factory, String host, int port, InetAddress localHost, int localPort) {
        this.factory = factory;
        this.host = host;
        this.port = port;
        this.localHost = localHost;
        this.localPort = localPort;
    }

    public void connect() throws IOException {
        Socket socket = factory.createSocket(host, port, localHost, localPort);
        setSocket(socket);
    }
}
